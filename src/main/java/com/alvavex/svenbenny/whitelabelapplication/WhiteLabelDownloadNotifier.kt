/*
 * Keeps one system notification per issue download in step with DownloadNotifier's callbacks,
 * ignoring other download types. Each callback funnels into show(), which looks up the issue's id
 * and title in mProducts, builds the tap and delete intents and posts under an id taken from the
 * download url, so each new state replaces the last. mProducts is filled by addProductData, saved
 * to and restored from JSON by onSaveState and onRestoreState, and pruned by onNotificationRemoved
 * using the url put into the notification's extras.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.alvavex.svenbenny.mibkit.services.download.DownloadNotifier
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * System tray notifications of the issue downloads. The download service creates it by class;
 * the issue manager tells it the title and id of each issue it starts, keyed by download url.
 * A tap opens the issue in WhiteLabelActivity (internal://issue/<id>).
 */
class WhiteLabelDownloadNotifier : DownloadNotifier() {

    private class ProductData(val id: Long, val title: String?)

    private val mProducts = ConcurrentHashMap<String, ProductData>()

    fun addProductData(product: ProductInfo) {
        val url = product.contentUrl ?: return
        mProducts[url] = ProductData(product.id, product.title)
    }

    /**
     * Example state: {"<url>": {"id": 42, "title": "Spring"}}; org.json drops a key put with a
     * null value, so an issue without a title is saved with only its id.
     */
    override fun onSaveState(): JSONObject? {
        val state = JSONObject()
        try {
            for ((url, data) in mProducts) {
                val item = JSONObject()
                item.put(KEY_ID, data.id)
                item.put(KEY_TITLE, data.title)
                state.put(url, item)
            }
        } catch (e: JSONException) {
            return null
        }
        return state
    }

    override fun onRestoreState(jsonObject: JSONObject?) {
        if (jsonObject == null) {
            return
        }
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val url = keys.next()
            val item = jsonObject.optJSONObject(url) ?: continue
            // A missing id becomes -1 and a missing title becomes null, so show() then opens the
            // library and uses the app name as title.
            mProducts[url] = ProductData(item.optLong(KEY_ID, -1), item.optString(KEY_TITLE, null))
        }
    }

    override fun onDownloadAdded(context: Context, item: DownloadItem) {
        if (item.type != TYPE_ISSUE) {
            return
        }
        // max 0 means no progress bar, and ongoing keeps the notification from being swiped away.
        show(context, item, context.getString(R.string.download_notification_started), 0, 0, true)
    }

    /**
     * Example: 30,000,000 of 120,000,000 bytes gives 3,000,000,000 / 120,000,000 = 25, a bar at 25
     * of 100; a zero or negative total shows 0.
     */
    override fun onDownloadProgress(context: Context, item: DownloadItem, downloadedBytes: Long, totalBytes: Long) {
        if (item.type != TYPE_ISSUE) {
            return
        }
        // Progress is shown in percent so byte counts above Int.MAX_VALUE still fit.
        val percent = if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt() else 0
        show(context, item, context.getString(R.string.downloaded_progress) + " " + percent + " %", 100, percent, true)
    }

    override fun onDownloadComplete(context: Context, item: DownloadItem) {
        if (item.type != TYPE_ISSUE) {
            return
        }
        show(context, item, context.getString(R.string.download_notification_complete), 0, 0, false)
    }

    override fun onExtractionStarted(context: Context, item: DownloadItem) {
        if (item.type != TYPE_ISSUE) {
            return
        }
        show(context, item, context.getString(R.string.decompressProgressBarTitle), 0, 0, true)
    }

    override fun onDownloadFailed(context: Context, item: DownloadItem, errorCode: Int) {
        if (item.type != TYPE_ISSUE) {
            return
        }
        show(context, item, context.getString(R.string.store_download_failed), 0, 0, false)
    }

    /**
     * Extras without a url change nothing; otherwise the map entry under that exact url is
     * dropped.
     */
    override fun onNotificationRemoved(context: Context, extras: Bundle?) {
        val url = extras?.getString(EXTRA_ISSUE_URL) ?: return
        mProducts.remove(url)
    }

    private fun show(context: Context, item: DownloadItem, text: String, max: Int, progress: Int, ongoing: Boolean) {
        // The download url carries the session token as its query; the products are kept under
        // their content url.
        val issueUrl = item.issueUrl ?: ""
        // Tries the url as given, then the part before '?', so a url ending in a.zip?t=1 also
        // finds an entry kept under a.zip.
        val data = mProducts[issueUrl] ?: mProducts[issueUrl.substringBefore('?')]
        // The same url always yields the same id, so all states of one download share one
        // notification; a null url maps to 0.
        val notificationId = notificationId(item.issueUrl)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = context.getString(R.string.brand_id)
        // Channels exist only from API 26; this one is created on first use and keyed by the
        // brand_id string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId, "Downloads", NotificationManager.IMPORTANCE_LOW))
        }
        val open = Intent(context, WhiteLabelActivity::class.java)
        open.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        open.putExtra(WhiteLabelActivity.IS_NOTIFICATION_CLICK, true)
        if (data != null && data.id > 0) {
            open.data = Uri.parse(WhiteLabelActivity.INTERNAL_SCHEME + "://issue/" + data.id)
        } else {
            open.data = Uri.parse(WhiteLabelActivity.INTERNAL_SCHEME + "://library/open")
        }
        // The per-download request code keeps the pending intents apart: two downloads that both
        // open the library would otherwise share one, and FLAG_UPDATE_CURRENT would overwrite its
        // extras. FLAG_IMMUTABLE is required when targeting API 31 and above.
        val contentIntent = PendingIntent.getActivity(context, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val extras = Bundle()
        extras.putString(EXTRA_ISSUE_URL, item.issueUrl)
        val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data?.title ?: context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setDeleteIntent(getDeleteIntent(context, notificationId, extras))
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
        if (max > 0) {
            builder.setProgress(max, progress, false)
        }
        notify(context, notificationId, builder.build(), manager)
    }

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_TITLE = "title"
        const val EXTRA_ISSUE_URL = "issue_url"

        private fun notificationId(issueUrl: String?): Int {
            return issueUrl?.hashCode() ?: 0
        }
    }
}
