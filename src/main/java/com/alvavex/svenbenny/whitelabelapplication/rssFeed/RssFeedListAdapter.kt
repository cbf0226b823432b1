/*
 * Shows a list of RssFeedModel items in a RecyclerView, one item_rss_feed row per model.
 * onCreateViewHolder inflates a row, and onBindViewHolder fills its title and description, sets a
 * click that opens the item's link in WebViewActivity, and shows or hides the image. The image
 * options are built once in init and shared by every bind, so loaded images are cached in memory
 * and on disk.
 */
package com.alvavex.svenbenny.whitelabelapplication.rssFeed

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity
import com.alvavex.svenbenny.whitelabelapplication.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

class RssFeedListAdapter(private val mRssFeedModels: List<RssFeedModel>, val activity: Activity) : RecyclerView.Adapter<RssFeedListAdapter.FeedModelViewHolder>() {
    /**
     * Assigned in the init block, which runs during construction, so it is set before any bind
     * uses it.
     */
    private val mDisplayImageOptions: DisplayImageOptions

    override fun getItemCount(): Int {
        return mRssFeedModels.size
    }

    class FeedModelViewHolder(val rssFeedView: View) : RecyclerView.ViewHolder(rssFeedView)

    override fun onBindViewHolder(holder: FeedModelViewHolder, position: Int) {
        val rssFeedModel = mRssFeedModels[position]
        val title = holder.rssFeedView.findViewById<View>(R.id.feed_title) as TextView
        title.text = rssFeedModel.title
        val description = holder.rssFeedView.findViewById<View>(R.id.feed_description) as TextView
        description.text = rssFeedModel.description

        val rssEntryLayout = holder.rssFeedView.findViewById<View>(R.id.rss_feed_linear_view) as LinearLayout
        /**
         * The listener is set again on each bind, so a recycled row opens the link of the model it
         * now shows.
         */
        rssEntryLayout.setOnClickListener {
            val openWebviewIntent = Intent(activity, WebViewActivity::class.java)
            openWebviewIntent.putExtras(WebViewActivity.createBundle(rssFeedModel.link, false, false))
            openWebviewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(openWebviewIntent)
        }

        val imageView = holder.rssFeedView.findViewById<View>(R.id.feed_image) as ImageView
        val feedImageUrl = rssFeedModel.feedImage

        /**
         * Both branches set visibility because rows are recycled and may still carry the previous
         * item's state. GONE collapses the image space when the URL is null or empty.
         */
        if (feedImageUrl != null && feedImageUrl != "") {
            imageView.visibility = View.VISIBLE
            ImageLoader.getInstance().displayImage(feedImageUrl, imageView, mDisplayImageOptions)
        } else {
            imageView.visibility = View.GONE
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedModelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_rss_feed, parent, false)
        return FeedModelViewHolder(view)
    }

    init {
        val builder = DisplayImageOptions.Builder()
        builder.cacheInMemory(true)
        builder.cacheOnDisk(true)
        mDisplayImageOptions = builder.build()
    }
}
