/*
 * Checks with FulfillmentService whether the user still has access to a product, then runs the
 * action the check was started for. checkAccess stores the activity, product, badge view and
 * action code in the shared instance, shows a progress dialog and binds the service. On
 * connection, one access check is requested. A null result only unbinds. A revoked result deletes
 * every local issue and asks for login. Otherwise performClickListeners unbinds and dispatches on
 * the action code, mostly by posting EventBus events and hiding the badge. The fields persist
 * between checkAccess and the callback, so a second checkAccess before the result arrives
 * overwrites them.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertActivityInfo
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent

import de.greenrobot.event.EventBus

import java.io.File
import java.util.ArrayList

/**
 * Checks through the FulfillmentService whether the user still has access to a product
 * and then performs the action the check was requested for.
 */
class CheckUserAccessSingleton {

    /**
     * Used for binding, unbinding and all UI work in the callbacks; destroy also replaces it with
     * the activity it is given.
     */
    private var mActivity: Activity? = null // Activity
    private var mProductInfo: ProductInfo? = null // product
    private var mBadgeView: View? = null
    /**
     * Action code read by performClickListeners: 1 download, 2 open, 3 open or preview, 4
     * subscription, 5 single issue, 6 share; any other value only unbinds.
     */
    private var mCallingFrom: Int = 0

    /**
     * Reassigned each time an open action clears the stored search key.
     */
    private var mSharedPreferences: SharedPreferences? = null // Shared preference
    private var mEditor: SharedPreferences.Editor? = null // Shared preference Editor

    /**
     * This class needs to be bound to the FulfillmentService class for server connection
     */
    internal var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null

    /**
     * Set to true only when onServiceConnected runs, not when bindService is called; destroy
     * unbinds only while it is true.
     */
    internal var isFulfillmentServiceBound = false

    /**
     * Every connection immediately starts exactly one access-check request.
     */
    internal var mFulfillmentServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {

            // get access to the service
            mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder
            isFulfillmentServiceBound = true

            mFulfillmentBinder!!.service.requestCheckAccess(object : Listeners.CheckAccessRequestListener {
                override fun onResult(checkAccess: CheckAccess?) {
                    // Dismissed before any branch, so each outcome closes the dialog shown in
                    // checkAccess.
                    ProgressDialogSingleton.getInstance().dismiss()
                    // A null result releases the binding after the progress dialog is dismissed;
                    // no action is performed.
                    if (checkAccess == null) {
                        destroy(mActivity)
                        return
                    }

                    // access revoked: delete local issues and ask the user to log in
                    if(checkAccess.access_revoked) {
                        // The argument 1 is the only value for which deleteProductList deletes
                        // anything; it removes all local products.
                        deleteProductList(1)
                        // Avoids stacking a second login dialog; the cast requires the stored
                        // activity to be a FragmentActivity.
                        val dialogShown = AlvaVexLoginDialogInterface.checkDialogExists((mActivity as FragmentActivity).supportFragmentManager)

                        if (!dialogShown) {
                            val mpldi = AlvaVexLoginDialogInterface()
                            val bundle = Bundle()
                            bundle.putString("alvavex_login_url", null)
                            mpldi.arguments = bundle
                            mpldi.show((mActivity as FragmentActivity).supportFragmentManager, "alvavex_login_dialog")
                        }
                        // Unbinding happens after the dialog is shown; no action runs for a
                        // revoked user.
                        destroy(mActivity)
                    } else {
                        // No unbind here, because performClickListeners unbinds as its first step.
                        performClickListeners()
                    }

                }
            })
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The flag is cleared as well, so a later destroy does not unbind a connection that is
            // already gone.
            mFulfillmentBinder = null
            isFulfillmentServiceBound = false
        }
    }

    //region Singleton Methods

    fun checkAccess(activity: Activity, productInfo: ProductInfo, badgeView: View?, callingFrom: Int) {
        // The stored values are read later in the asynchronous callback, not during this call.
        mActivity = activity
        mProductInfo = productInfo
        mBadgeView = badgeView
        mCallingFrom = callingFrom

        ProgressDialogSingleton.getInstance().show(mActivity!!)
        // BIND_AUTO_CREATE creates the service if needed; the result only arrives later through
        // mFulfillmentServiceConnection.
        mActivity!!.bindService(Intent(mActivity, FulfillmentService::class.java), mFulfillmentServiceConnection, Activity.BIND_AUTO_CREATE)
    }

    fun destroy(activity: Activity?) {
        // Stores the given activity as mActivity; while bound, it must be non-null, and Android
        // requires it to be the same context that called bindService.
        this.mActivity = activity

        //unbind FulfillmentService
        if (isFulfillmentServiceBound) {
            activity!!.unbindService(mFulfillmentServiceConnection)
            isFulfillmentServiceBound = false
        }
    }

    companion object {

        // For BrandModule Article Search
        const val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file" // Shared preference File Name
        /**
         * Both constants are used by the open actions (2 and 3) to remove a stored search key.
         */
        const val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data" // For storing search key

        private var mInstance: CheckUserAccessSingleton? = null

        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstance(): CheckUserAccessSingleton {
            if (mInstance == null) {
                mInstance = CheckUserAccessSingleton()
            }

            return mInstance!!
        }
    }

    fun performClickListeners() {
        // Unbinds first, so every branch below runs without this object's binding; the branches
        // that need the service reach it through FulfillmentService.getService() instead.
        destroy(mActivity)

        // Example: for code 2 the badge is hidden, the issue is opened, the search key is cleared,
        // the trigger state is reset and, if an ad flag is on, an interstitial is shown.
        when (mCallingFrom) {
            1 -> { // download
                removeBadge(mProductInfo, mBadgeView)
                // When offline, the badge is still removed but no download starts.
                if (!NetworkUtils.isConnectionAvailable(mActivity!!)) {
                    Toast.makeText(mActivity, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                    return
                }
                // On a metered connection the download is not started here; the product is passed
                // to DownloadAlertActivity, which shows the confirmation alert.
                if (NetworkUtils.inConnectionMetered(mActivity!!)) {
                    AlertActivityInfo.Builder()
                        .setTitle(R.string.metered_download_dialog_title)
                        .setMessage(R.string.metered_download_dialog_text)
                        .setPositiveButton(R.string.metered_download_dialog_positive_button)
                        .setNegativeButton(R.string.metered_download_dialog_negative_button)
                        .addParcelableExtra(DownloadAlertActivity.PRODUCT_KEY, mProductInfo!!)
                        .show(mActivity!!, DownloadAlertActivity::class.java)

                    return
                }

                if (mProductInfo != null) {
                    IssueManager.getInstance()!!.startDownload(mProductInfo!!)

                    // The interstitial is shown only if at least one of the two ad flags is true;
                    // the download has already started either way.
                    if (!(mActivity!!.resources.getBoolean(R.bool.adcolony_enabled) || mActivity!!.resources.getBoolean(R.bool.admarvel_enabled)))
                        return

                    AlvaVexActivity.showAdsInterstitialAd()
                }
            }

            2 -> { // open
                removeBadge(mProductInfo, mBadgeView)

                openIssue(mProductInfo)

                //code for clearing the stored search data on click of open button of any issue.
                mSharedPreferences = mActivity!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
                mEditor = mSharedPreferences!!.edit()
                // The key is removed only if it exists, so no commit happens when nothing was
                // searched.
                if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                    //remove if taken any search
                    mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                    mEditor!!.commit()
                }

                //to clear logic for clickarea triger
                ClickableAreaTriggerActionState.init(mActivity)
                // Initialised with the current activity before the read value 1 is saved.
                ClickableAreaTriggerActionState.saveReadValue(1)
                //show interstitial when issue is opened
                if (!(mActivity!!.resources.getBoolean(R.bool.adcolony_enabled) || mActivity!!.resources.getBoolean(R.bool.admarvel_enabled)))
                    return
                AlvaVexActivity.showAdsInterstitialAd()
            }

            3 -> { // open or preview
                // Only the ready and downloading-ready-to-read states open the issue; every other
                // state posts a preview event instead.
                if (mProductInfo!!.state == ProductInfo.STATE_READY || mProductInfo!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                    openIssue(mProductInfo)

                    //code for clearing the stored search data on click of open button of any issue.
                    mSharedPreferences = mActivity!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
                    mEditor = mSharedPreferences!!.edit()
                    if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                        //remove if taken any search
                        mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                        mEditor!!.commit()
                    }

                    //to clear logic for clickarea triger
                    ClickableAreaTriggerActionState.init(mActivity)
                    ClickableAreaTriggerActionState.saveReadValue(1)

                    //show interstitial when issue is opened
                    if (mActivity!!.resources.getBoolean(R.bool.adcolony_enabled) || mActivity!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                        AlvaVexActivity.showAdsInterstitialAd()
                    }
                } else {
                    val issuePreviewEvent = IssuePreviewEvent()
                    issuePreviewEvent.mProduct = mProductInfo
                    EventBus.getDefault().post(issuePreviewEvent)
                }
                // Runs after either branch, so the badge is hidden whether the issue was opened or
                // previewed.
                removeBadge(mProductInfo, mBadgeView)
            }

            4 -> { // buy subscription
                // Both branches post the popup and hide the badge; for type 1, with the brand flag
                // set and an existing session token, only the signed-in dialog is shown and the
                // badge stays.
                if (mProductInfo!!.type == 1) {
                    if (mActivity!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription)) {
                        // The !! throws if the service instance is not available.
                        val service = FulfillmentService.getService()!!
                        if (service.sessionToken != null) {
                            openDisableSubscriptionApiDialog(mActivity!!)
                            return
                        }
                    }
                    EventBus.getDefault().post(SubscriptionPopupEvent())
                    removeBadge(mProductInfo, mBadgeView)
                } else {
                    EventBus.getDefault().post(SubscriptionPopupEvent())
                    removeBadge(mProductInfo, mBadgeView)
                }
            }

            5 -> { // buy single issue
                // Same guard as the subscription case, but the purchase event carries the product.
                if (mProductInfo!!.type == 1) {
                    if (mActivity!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription)) {
                        val service = FulfillmentService.getService()!!
                        if (service.sessionToken != null) {
                            openDisableSubscriptionApiDialog(mActivity!!)
                            return
                        }
                    }
                    EventBus.getDefault().post(PurchaseProductEvent(mProductInfo!!))
                    removeBadge(mProductInfo, mBadgeView)
                } else {
                    EventBus.getDefault().post(PurchaseProductEvent(mProductInfo!!))
                    removeBadge(mProductInfo, mBadgeView)
                }
            }

            6 -> { // share
                // Wraps the product's share intent in a chooser with a localized title.
                val intent = Intent.createChooser(mProductInfo!!.getShareIntent(mActivity!!),
                        mActivity!!.resources.getString(R.string.shareactionprovider_share_with_application))
                mActivity!!.startActivity(intent)
            }

            else -> {
            }
        }
    }

    //region Helper Methods

    fun openDisableSubscriptionApiDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getString(R.string.title_subscription_signed_in))

        // Not cancelable, so the dialog closes only through its single button.
        builder.setMessage(activity.resources.getString(R.string.message_subscription_signed_in)).setCancelable(false).setPositiveButton(activity.resources.getString(R.string.button_subscription_signed_in)) { dialog, _ -> dialog.cancel() }
        builder.create().show()
    }

    /**
     * Used to delete issues if expired
     */
    fun deleteProductList(download: Int) {
        // Any value other than 1 does nothing.
        if (download == 1) {
            // Iterates over an ArrayList copy, so deleteIssue can change localProducts without
            // affecting the loop; a missing manager or product list deletes nothing.
            val productList = IssueManager.getInstance()?.localProducts?.let { ArrayList<ProductInfo>(it) }
            if (productList != null && productList.size > 0) {
                for (p in productList) {
                    IssueManager.getInstance()!!.deleteIssue(p)
                }
            }
        }
    }

    fun openIssue(product: ProductInfo?) {
        // calculating local product path to later check if file exists
        val fulfillmentService = FulfillmentService.getService()!!
        // The path is plain concatenation with no separator added; for example, a storage path
        // ending in "issues/" and id 42 give "issues/42.mib".
        val path = fulfillmentService.getStoragePath() + product!!.id.toString() + ".mib"
        val mibFile = File(path)

        // An existing archive is decompressed. Otherwise a non-empty issue directory is loaded
        // with the content URL. If neither applies, no event is posted.
        if (mibFile.exists()) {
            EventBus.getDefault().post(DecompressIssueEvent(mibFile.path, null))
        } else if (!TextUtils.isEmpty(product.issueDirectory)) {
            val event = LoadNewMIBEvent().apply {
                mMIBPath = product.issueDirectory
                mUrl = product.contentUrl
            }

            EventBus.getDefault()
                .post(event)
        }
    }

    fun removeBadge(product: ProductInfo?, badgeView: View?) {
        // The view is only hidden, not removed from its layout.
        if (badgeView != null) // removing badge after clicking it
            badgeView.visibility = View.GONE

        // Posted even when badgeView is null, so listeners can clear the badge state for the
        // product.
        val removeBadgeEvent = RemoveBadgeEvent()
        removeBadgeEvent.product = product
        EventBus.getDefault().post(removeBadgeEvent)
    }

    //endregion
}
