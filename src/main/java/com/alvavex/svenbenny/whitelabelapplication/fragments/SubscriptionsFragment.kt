/*
 * Shows the subscription products held by the IssueManager singleton as a list inside a dialog.
 * onCreateView builds a ProductAdapter over a copy of that list, and onDestroyView detaches it
 * again. Each row shows the product's title and description, hiding either one when it is empty.
 * The row's button is labelled with the price, and a click posts a PurchaseProductEvent for that
 * product on the default EventBus.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import de.greenrobot.event.EventBus
import org.jetbrains.annotations.Nullable

class SubscriptionsFragment : DialogFragment() {

    @JvmField
    var mAdapter: ProductAdapter? = null
    @JvmField
    var mListView: ListView? = null

    @Nullable
    override fun onCreateView(inflater: LayoutInflater, @Nullable container: ViewGroup?, @Nullable savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.subscriptions_list_view, container, false)
        if (rootView == null) return null
        mListView = rootView.findViewById(R.id.subscriptions_list)
        val subscriptionProducts = IssueManager.instance!!.subscriptionProducts
        // ArrayAdapter edits the list it is given, so the copy keeps adapter changes out of
        // IssueManager's list.
        val subscriptionProductsCopy = ArrayList(subscriptionProducts)
        // The resource id of 0 is never used, because getView inflates its own row layout.
        mAdapter = ProductAdapter(activity!!, 0, subscriptionProductsCopy)
        mListView!!.adapter = mAdapter

        return rootView
    }

    override fun onDestroyView() {
        // This runs before super so the list view drops its adapter while mListView still points
        // at the view built in onCreateView.
        mListView!!.adapter = null
        super.onDestroyView()
    }

    inner class ProductAdapter(context: Context, resId: Int, products: ArrayList<ProductInfo>) : ArrayAdapter<ProductInfo>(context, resId, products) {

        // Drops existing products that share an id with a new one before adding.
        override fun addAll(collection: Collection<ProductInfo>) {
            // Each new item removes at most one existing entry, because of the break, before the
            // whole collection is appended.
            for (newItem in collection) {
                // The count is read again for each new item, because an earlier removal may have
                // shortened the list.
                val count = count
                for (i in 0..count - 1) {
                    val current = getItem(i)
                    if (current!!.id === newItem.id) {
                        remove(current)
                        break
                    }
                }
            }
            super.addAll(collection)
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var convertView = view
            val product = getItem(position)

            // A recycled row is reused as is, so only a missing one is inflated.
            if (convertView == null) {
                val inflater = LayoutInflater.from(context)
                convertView = inflater.inflate(R.layout.subscriptions_list_item, parent, false)
            }

            if (convertView == null) {
                LogUtils.e(LOG_TAG, "Unable to inflate subscriptions_list_item")
                return convertView!!
            }

            val title = product!!.title
            val titleView = convertView.findViewById<TextView>(R.id.product_title)
            // A recycled row may have been hidden earlier, so each branch sets the visibility
            // explicitly.
            if (TextUtils.isEmpty(title)) {
                titleView.visibility = View.GONE
            } else {
                titleView.text = title
                titleView.visibility = View.VISIBLE
            }

            val description = product.description
            val descriptionView = convertView.findViewById<TextView>(R.id.product_description)
            if (TextUtils.isEmpty(description)) {
                descriptionView.visibility = View.GONE
            } else {
                descriptionView.text = description
                descriptionView.visibility = View.VISIBLE
            }

            val purchaseButton = convertView.findViewById<Button>(R.id.purchase_button)
            // A fresh listener is attached on every bind, so a recycled button buys the product
            // now at this position.
            purchaseButton.setOnClickListener(PurchaseClickListener(product))
            val price = product.price
            purchaseButton.text = price

            return convertView
        }

        internal inner class PurchaseClickListener(private val product: ProductInfo) : View.OnClickListener {

            override fun onClick(v: View) {
                // The fragment only announces the choice; the purchase itself is left to
                // subscribers of the event.
                EventBus.getDefault().post(PurchaseProductEvent(product))
            }
        }
    }

    companion object {
        @JvmField
        val LOG_TAG = SubscriptionsFragment::class.java.simpleName

        fun newInstance(): SubscriptionsFragment {
            val result = SubscriptionsFragment()
            // A theme of 0 lets setStyle pick the default theme for the no-title style.
            result.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            return result
        }
    }
}
