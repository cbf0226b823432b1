/*
 * Shows one live window from the app configuration in a WebView, chosen by the index passed
 * through newInstance. onCreateView reads the index and name from the arguments. It then calls
 * initWebView, which either loads the configured URL directly or, for an http(s) PDF link, enables
 * extra WebView settings, registers a JavaScript bridge and hands the download to
 * AlvaVexDownloadFileUtils. The same entry decides whether the external-browser menu item appears.
 * A tap reported by page script is relayed as a SingleTapEvent over EventBus.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.fragments.BaseWebFragment
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFileUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.R

import de.greenrobot.event.EventBus

import java.io.File

class LiveFragment : BaseWebFragment() {

    var live_window_name : String? = null

    /**
     * Position in mAppConfig.liveWindowData used by every lookup here; it must be set from the
     * arguments before initWebView runs, or entry 0 is used.
     */
    var live_window_index : Int = 0

    /**
     * Hides the action bar's own title, shows the given text in the host's custom toolbar title
     * view and posts ToggleMenuItemVisibilityEvent with GONE; the cast assumes the host is an
     * AlvaVexActivity.
     */
    private fun changeActionBar(title: String?) {
        val activity = activity as AlvaVexActivity
        val actionBar = activity.supportActionBar

        actionBar!!.setDisplayShowTitleEnabled(false)
        activity.toolbarTitle!!.visibility = View.VISIBLE
        activity.toolbarTitle!!.text = title

        actionBar.setDisplayShowTitleEnabled(false)
        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(View.GONE))
    }

    override public fun initWebView() {

        super.initWebView()

        // Without a config there is no live window entry to read, so nothing is loaded.
        if (mAppConfig == null) {
            return
        }

        // mMenu may still be null when this runs from onCreateView, before the menu exists;
        // onCreateOptionsMenu repeats the check later, so the item is revealed either way.
        if (mMenu != null && mAppConfig!!.liveWindowData!![this.live_window_index].live_show_external_browser_button) {
            val externalBrowserMenu = mMenu!!.findItem(R.id.web_menu_external_browser_item)
            if (externalBrowserMenu != null) {
                externalBrowserMenu.isVisible = true
                externalBrowserMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }
        val uri = Uri.parse(mAppConfig!!.liveWindowData!![this.live_window_index].live_url)
        val extension = uri.toString().substring(uri.toString().lastIndexOf(".") + 1)
        if (extension == "pdf" && (uri.scheme == "http" || uri.scheme == "https" || uri.scheme == "www")) {
            mWebView?.settings?.allowFileAccess = true
            mWebView?.settings?.domStorageEnabled = true
            mWebView?.settings?.pluginState = WebSettings.PluginState.ON
            mWebView?.settings?.allowFileAccessFromFileURLs = true
            mWebView?.settings?.allowUniversalAccessFromFileURLs = false
            // The bridge needs a Context, so it is registered only while attached; page script
            // reaches it as AndroidPDF.getAction.
            context?.let {
                mWebView?.addJavascriptInterface(WebAppInterface(it), "AndroidPDF")
            }
            var local_path = FulfillmentService.getService()?.storagePath
            // the folder two levels above the storage path holds the downloaded PDFs
            val local_parent_path = local_path?.substring(0, local_path.lastIndexOf("/", local_path.lastIndexOf("/") - 1))
            // For a storage path "/a/b/c/d" the parent path is "/a/b", so downloads go into
            // "/a/b/local_pdf".
            val localParentFile = File(local_parent_path)
            val localpdfFile = File(localParentFile, "local_pdf")
            if (!localpdfFile.exists()) {
                localpdfFile.mkdir()
            }
            AlvaVexDownloadFileUtils.getInstance().downloadFile(uri.toString(), localpdfFile.path, mWebView)
        } else {
            mAppConfig!!.liveWindowData!![this.live_window_index].live_url?.let {
                mWebView!!.loadUrl(it)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val appEvents = AppEvents()
        appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("View menu live")
        PushEventInDB.getInstance().insertInDB(activity, appEvents)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (mAppConfig != null && mAppConfig!!.liveWindowData!![this.live_window_index].live_show_external_browser_button) {
            val externalBrowserMenu = menu.findItem(R.id.web_menu_external_browser_item)
            if (externalBrowserMenu != null) {
                externalBrowserMenu.isVisible = true
                externalBrowserMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflateView(R.layout.live_fragment, container!!, false)
        mWebView = view.findViewById<View>(R.id.live_webview) as WebView
        // Must be read before initWebView, which indexes liveWindowData with it; a missing "index"
        // key reads as 0.
        this.live_window_index = arguments!!.getInt("index")
        this.live_window_name = arguments!!.getString("name")
        initWebView()

        changeActionBar(this.live_window_name)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.web_menu_external_browser_item) {
            if (mAppConfig != null) {
                val uri = Uri.parse(mAppConfig!!.liveWindowData!![this.live_window_index].live_url)
                val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                activity!!.startActivity(browserIntent)
            }
            // The click is consumed even without a config, so the superclass never handles it.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Stores the values under the "index" and "name" keys that onCreateView reads back.
         */
        fun newInstance(index: Int,name : String): LiveFragment {
            val liveFragment = LiveFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            bundle.putString("name", name)
            liveFragment.arguments = bundle
            return liveFragment

        }
    }

    /**
     * JavaScript bridge methods run on a WebView background thread, so the event is posted through
     * a main-looper Handler; any action other than "singletap" is ignored.
     */
    class WebAppInterface(val mContext: Context) {
        @JavascriptInterface
        fun getAction(action: String) {
            when {
                action == "singletap" -> Handler(Looper.getMainLooper()).post {
                    EventBus.getDefault().post(SingleTapEvent())
                }
            }
        }
    }


}
