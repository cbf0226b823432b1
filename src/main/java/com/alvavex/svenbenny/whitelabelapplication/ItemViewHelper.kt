/*
 * Routes clicks on a product item's views (download, read, cover, subscribe, purchase, share,
 * cancel, favorite, and zip, PDF, video and grid content) to downloads, content openers, purchase
 * flows and analytics. Every click listener first writes its product, badge view, fragment
 * manager, context, activity and a numeric action code into the shared fields of this singleton
 * object. It then shows the outdated-copy dialog, hands the click to CheckUserAccessSingleton, or
 * calls performClickListeners, which reads those fields back and branches on the action code.
 * Content is opened mostly by posting EventBus events; the video branch starts MediaActivity
 * directly. Because the state is shared, the fields must be written before each dispatch and are
 * overwritten by the next click.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertActivityInfo
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.RemoveAllLibraryFoldersFragments
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileInputStream

/**
 * Helper object that handles the click events of the views
 * that belong to a product item.
 */
@SuppressLint("StaticFieldLeak")
object ItemViewHelper {
    /**
     * Replaced with the clicked view's context on every click; performClickListeners, analytics
     * inserts, addUserRoleToReadNow and openIssue's preview preferences all read it. Being held in
     * an object, it stays referenced until the next click, which is the warning the class-level
     * SuppressLint silences.
     */
    internal var mContext: Context? = null
    /**
     * Resolved from mContext through GetActivity.getActivity; needed for dialogs, MediaActivity
     * and resource strings. When it is null, the open* helpers skip their local-file branch, and
     * the rating count at the end of performClickListeners is skipped too.
     */
    private var mActivity: Activity? = null
    /**
     * Fetched again on each read or cover-page dispatch and used only to drop the stored search
     * entry; the editor below comes from it.
     */
    private var mSharedPreferences: SharedPreferences? = null
    private var mEditor: SharedPreferences.Editor? = null
    /**
     * Name of the preferences file that holds the search entry; together with the key below it is
     * cleared whenever an issue is opened from the read or cover-page branches.
     */
    private val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"
    private val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"
    /**
     * Holds the clicked view; openDisableSubscriptionApiDialog takes its context from it. Only the
     * click listeners assign it, so performClickListeners run before any click fails here.
     */
    internal lateinit var mView: View
    /**
     * Product of the last click or listener construction; the read button of showDialog also
     * writes it before dispatching.
     */
    internal var mproduct: ProductInfo? = null
    internal var mbadgeView: View? = null
    internal var mFragmentManager: FragmentManager? = null
    /**
     * Selects the performClickListeners branch. The default 0 matches no branch, so a dispatch
     * with 0 only does the rating count at the end.
     */
    internal var callingFrom: Int = 0
    /**
     * Recreated on each click; a logout type of 2 together with the app_enable_initial_page flag
     * sends the click through CheckUserAccessSingleton instead of dispatching it here.
     */
    private var mLogoutPreferences: LogoutPreferences? = null

    /**
     * Reads the whole mib_id.txt from the issue directory into a buffer sized to the file length
     * and decodes it as UTF-8. Returns "0" when the file is absent. Callers parse the result with
     * toInt, so the file must contain only a decimal number; 0 means no downloaded copy and turns
     * off the outdated-copy check.
     */
    fun getMiBId(product: ProductInfo): String {
        val mibIdFile = File(product.issueDirectory, "mib_id.txt")
        if (mibIdFile.exists()) {
            val data = ByteArray(mibIdFile.length().toInt())
            val fis = FileInputStream(mibIdFile)
            try {
                fis.read(data)
            } finally {
                fis.close()
            }
            return String(data, Charsets.UTF_8)
        }
        return "0"
    }

    // 1 -> Download
    // 2 -> Read
    // 3 -> Cover Page
    // 4 -> Subscribe
    // 5 -> Purchase
    // 6 -> Share
    // 7 -> Read Zip
    // 8 -> Read PDF
    // 9 -> Play video
    // 10 -> Read Grid

    fun savePurchaseStartAnalytics(inThisProduct: ProductInfo?) {
        // Records a purchase-start analytics event. Product type 0 selects the paid-issue event,
        // type 1 the subscription event, and a null product or any other type records nothing. The
        // analytics type is chosen separately from productType, so a type 1 product whose
        // productType is "issue" still gets the subscription event id with analytics type "issue".
        val mProductUD: ProductInfo? = inThisProduct
        if (mProductUD != null) {
            if (mProductUD.type == 0) {
                val issueEvents = IssueEvents()
                issueEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Paid issue purchase start")
                issueEvents.price = mProductUD.price
                issueEvents.currency = mProductUD.currencyCode
                // The comparison is case-sensitive: "Subscriptions-API" falls into the issue
                // branch.
                if (mProductUD.productType.equals("subscriptions-api", ignoreCase = false)) {
                    issueEvents.analytics_type = "subscription"
                } else {
                    issueEvents.analytics_type = "issue"
                }
                issueEvents.product_id = mProductUD.id.toString()
                // Writes through mContext, so this depends on a click listener having set it
                // first; PurchaseClickListener calls this after dispatching.
                PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
            } else if (mProductUD.type == 1) {
                val issueEvents = IssueEvents()
                issueEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Subscription purchase start")
                issueEvents.price = mProductUD.price
                issueEvents.currency = mProductUD.currencyCode
                if (mProductUD.productType.equals("subscriptions-api", ignoreCase = false)) {
                    issueEvents.analytics_type = "subscription"
                } else {
                    issueEvents.analytics_type = "issue"

                }
                issueEvents.product_id = mProductUD.id.toString()
                PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
            }
        }
    }

    /**
     * Carries out the action chosen by callingFrom, using the shared fields rather than
     * parameters, so the caller must have set them. After the branch, every code except 3 (cover
     * page) counts an AppRater event when mActivity is an AlvaVexActivity. For example, a share
     * click (6) counts and a thumbnail click (3) does not.
     */
    fun performClickListeners() {
        val inThisProduct = mproduct
        // Reading mView fails early when it was never set
        val inThisView = mView
        val inThisContext = mContext
        when (callingFrom) {
            1 -> {
                run {
                    removeBadge(mproduct, mbadgeView)
                    // Every branch requires a product; a null one throws here rather than being
                    // skipped.
                    val product = inThisProduct!!
                    val downloadPath = product.issueDirectory

                    val mibFile = File(downloadPath)
                    // Handles a product that already has a local directory and qualifies for an
                    // interactive preview: preview enabled in the app config, product allows it,
                    // user not entitled and a positive preview index. getService() is dereferenced
                    // with !!, so a missing service throws.
                    if (FulfillmentService.getService()!!.mAppConfig != null && mibFile.exists() && FulfillmentService.getService()!!.mAppConfig!!.preview_enabled && inThisProduct.interactablePreviewEnable && !inThisProduct.isEntitled && inThisProduct.verticalPreviewToIndex > 0) {
                        RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                        val verticalPathToCheck = File(mibFile.toString(), "verticals")

                        if (verticalPathToCheck.exists()) {
                            val issueXML = File(mibFile.toString() + "/issue.xml")
                            val verticalsDir = File(mibFile.toString() + "/verticals")

                            // Counts the verticals that issue.xml and the verticals directory
                            // provide for preview. When the count exceeds verticalPreviewToIndex
                            // the local issue is replaced; for example a count of 5 against an
                            // index of 3 deletes and downloads again, while 3 against 3 opens the
                            // existing copy.
                            val verticalPreviewToIndexCount = IssueXmlParser.verticalsCountForPreview(issueXML, verticalsDir)
                            if (verticalPreviewToIndexCount > inThisProduct.verticalPreviewToIndex) {
                                // Deletion comes before the connectivity checks, so it happens
                                // even when the download below is not started.
                                IssueManager.getInstance()?.deleteIssue(inThisProduct)
                                // No connection shows a toast. A metered connection asks for
                                // confirmation through DownloadAlertActivity, passing the product
                                // as a parcelable extra. Otherwise the download starts at once.
                                if (!NetworkUtils.isConnectionAvailable(inThisContext!!)) {
                                    Toast.makeText(inThisContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                                } else if (NetworkUtils.inConnectionMetered(inThisContext)) {
                                    AlertActivityInfo.Builder()
                                            .setTitle(R.string.metered_download_dialog_title)
                                            .setMessage(R.string.metered_download_dialog_text)
                                            .setPositiveButton(R.string.metered_download_dialog_positive_button)
                                            .setNegativeButton(R.string.metered_download_dialog_negative_button)
                                            .addParcelableExtra(DownloadAlertActivity.PRODUCT_KEY, inThisProduct!!)
                                            .show(inThisContext, DownloadAlertActivity::class.java)
                                } else {
                                    if (inThisProduct != null) {
                                        IssueManager.getInstance()!!.startDownload(inThisProduct!!)
                                        // Either ad flag shows an interstitial right after the
                                        // download starts.
                                        if (inThisContext.resources.getBoolean(R.bool.adcolony_enabled) || inThisContext.resources.getBoolean(R.bool.admarvel_enabled))
                                            AlvaVexActivity.showAdsInterstitialAd()
                                    }
                                }
                            } else {
                                openIssue(inThisProduct)
                            }
                        } else {
                            openIssue(inThisProduct)
                        }
                    } else {
                        // Without the preview conditions, each download click goes through the
                        // same connectivity checks and download start as the replacement path
                        // above.
                        if (!NetworkUtils.isConnectionAvailable(inThisContext!!)) {
                            Toast.makeText(inThisContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                        } else if (NetworkUtils.inConnectionMetered(inThisContext)) {
                            AlertActivityInfo.Builder()
                                    .setTitle(R.string.metered_download_dialog_title)
                                    .setMessage(R.string.metered_download_dialog_text)
                                    .setPositiveButton(R.string.metered_download_dialog_positive_button)
                                    .setNegativeButton(R.string.metered_download_dialog_negative_button)
                                    .addParcelableExtra(DownloadAlertActivity.PRODUCT_KEY, inThisProduct!!)
                                    .show(inThisContext, DownloadAlertActivity::class.java)
                        } else {
                            if (inThisProduct != null) {
                                IssueManager.getInstance()!!.startDownload(inThisProduct!!)
                                if (inThisContext.resources.getBoolean(R.bool.adcolony_enabled) || inThisContext.resources.getBoolean(R.bool.admarvel_enabled))
                                    AlvaVexActivity.showAdsInterstitialAd()
                            }
                        }
                    }
                }
            }
            2 -> {
                run {
                    // Library folder dialogs are dismissed before the issue is opened so they do
                    // not remain above the reader.
                    RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                    removeBadge(mproduct, mbadgeView)
                    openIssue(inThisProduct!!)
                    // Opening an issue clears any stored search entry. commit writes
                    // synchronously, and nothing is written when the key is absent.
                    mSharedPreferences = mContext!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
                    mEditor = mSharedPreferences!!.edit()
                    if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                        mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                        mEditor!!.commit()
                    }
                    // init must come before saveReadValue; the value 1 is stored after every read
                    // dispatch.
                    ClickableAreaTriggerActionState.init(mContext)
                    ClickableAreaTriggerActionState.saveReadValue(1)
                    if (inThisContext!!.resources.getBoolean(R.bool.adcolony_enabled) || inThisContext.resources.getBoolean(R.bool.admarvel_enabled))
                        AlvaVexActivity.showAdsInterstitialAd()
                }
            }
            3 -> {
                run {

                    val protds = inThisProduct!!
                    // Only a ready product, or one still downloading but already readable, is
                    // opened. Anything else posts an IssuePreviewEvent with a preview count of 1.
                    if (protds.state == ProductInfo.STATE_READY || protds.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {

                        run {
                            // A readable product that meets the preview conditions also goes to
                            // the preview event instead of being opened, but still clears the
                            // search entry and records the read value below.
                            if (FulfillmentService.getService()!!.mAppConfig != null && FulfillmentService.getService()!!.mAppConfig!!.preview_enabled && inThisProduct.interactablePreviewEnable && !inThisProduct.isEntitled && inThisProduct.verticalPreviewToIndex > 0) {
                                run {
                                    val event: IssuePreviewEvent = IssuePreviewEvent()
                                    event.mProduct = (inThisProduct)
                                    event.mPreviewCount = (1)
                                    EventBus.getDefault().post(event)
                                }
                            } else {
                                RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                                openIssue(inThisProduct!!)
                            }
                        }

                        mSharedPreferences = mContext!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
                        mEditor = mSharedPreferences!!.edit()
                        if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                            mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                            mEditor!!.commit()
                        }
                        ClickableAreaTriggerActionState.init(mContext)
                        ClickableAreaTriggerActionState.saveReadValue(1)

                        // Both ad flags lead to the same interstitial call; the else-if only
                        // prevents it from being shown twice.
                        if (inThisContext!!.resources.getBoolean(R.bool.adcolony_enabled)) {
                            AlvaVexActivity.showAdsInterstitialAd()
                        } else if (inThisContext.resources.getBoolean(R.bool.admarvel_enabled)) {
                            AlvaVexActivity.showAdsInterstitialAd()
                        }
                    } else {
                        run {
                            val event: IssuePreviewEvent = IssuePreviewEvent()
                            event.mProduct = (inThisProduct!!)
                            event.mPreviewCount = (1)
                            EventBus.getDefault().post(event)
                        }
                    }
                    // The badge is removed on both paths, after the open or preview.
                    removeBadge(mproduct, mbadgeView)

                }
            }
            4 -> {
                run {
                    val protds = inThisProduct!!
                    // For a type 1 product, when brand_no_duplicate_subscription is set and a
                    // session token exists, the signed-in dialog is shown in place of the
                    // subscription popup, and the badge stays. Every other combination posts
                    // SubscriptionPopupEvent and removes the badge.
                    if (protds.type == 1) {
                        if (inThisContext!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription)) {
                            if (FulfillmentService.getService()!!.sessionToken != null) {
                                openDisableSubscriptionApiDialog(mView)
                            } else {
                                EventBus.getDefault().post(SubscriptionPopupEvent())
                                removeBadge(mproduct, mbadgeView)
                            }
                        } else {
                            EventBus.getDefault().post(SubscriptionPopupEvent())
                            removeBadge(mproduct, mbadgeView)
                        }
                    } else {
                        EventBus.getDefault().post(SubscriptionPopupEvent())
                        removeBadge(mproduct, mbadgeView)
                    }

                }
            }
            5 -> {
                run {
                    val protds = inThisProduct!!
                    // Uses the same gate as the subscribe branch, but posts PurchaseProductEvent
                    // for mproduct instead of the subscription popup.
                    if (protds.type == 1) {
                        if (inThisContext!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription)) {
                            if (FulfillmentService.getService()!!.sessionToken != null) {
                                openDisableSubscriptionApiDialog(mView)
                            } else {
                                EventBus.getDefault().post(PurchaseProductEvent(mproduct!!))
                                removeBadge(mproduct, mbadgeView)
                            }
                        } else {
                            EventBus.getDefault().post(PurchaseProductEvent(mproduct!!))
                            removeBadge(mproduct, mbadgeView)
                        }
                    } else {
                        EventBus.getDefault().post(PurchaseProductEvent(mproduct!!))
                        removeBadge(mproduct, mbadgeView)
                    }

                }
            }
            6 -> {
                run {
                    // Wraps the product's share intent in a system chooser titled from resources
                    // and starts it from the clicked view's context.
                    val shareIntent: Intent? = inThisProduct!!.getShareIntent(inThisContext!!)
                    val intent: Intent = Intent.createChooser(shareIntent, inThisContext.resources.getString(R.string.shareactionprovider_share_with_application))
                    inThisContext.startActivity(intent)
                }
            }
            7 -> {
                run {
                    val protds = inThisProduct!!
                    // Readable zip content opens as HTML through openHTMLContent; otherwise a
                    // preview event with count 1 is posted.
                    if (protds.state == ProductInfo.STATE_READY || protds.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                        run {
                            RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                            openHTMLContent(inThisProduct!!)
                        }
                    } else {
                        val event: IssuePreviewEvent = IssuePreviewEvent()
                        event.mProduct = inThisProduct!!
                        event.mPreviewCount = 1
                        EventBus.getDefault().post(event)
                    }

                }
            }
            8 -> {
                run {
                    val protds = inThisProduct!!
                    // Readable PDF content opens through openPDFContent; otherwise a preview event
                    // with count 1 is posted.
                    if (protds.state == ProductInfo.STATE_READY || protds.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {

                        run {
                            RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                            openPDFContent(inThisProduct!!)
                        }
                    } else {
                        val event: IssuePreviewEvent = IssuePreviewEvent()
                        event.mProduct = (inThisProduct)
                        event.mPreviewCount = (1)
                        EventBus.getDefault().post(event)
                    }

                }
            }
            9 -> {
                run {
                    val protds = inThisProduct!!
                    // Video is the only branch that starts an activity directly: MediaActivity
                    // gets a bundle pointing at the data folder inside the issue directory.
                    // mActivity must be non-null. The role is stored afterwards, as the open*
                    // helpers do first.
                    if (protds.state == ProductInfo.STATE_READY || protds.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                        run {
                            RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                            val intent: Intent = Intent(mActivity, MediaActivity::class.java)
                            intent.putExtras(MediaActivity.createBundle(inThisProduct!!.issueDirectory + "/data"))
                            mActivity!!.startActivity(intent)
                            addUserRoleToReadNow(inThisProduct?.role)
                        }
                    } else {
                        val event: IssuePreviewEvent = IssuePreviewEvent()
                        event.mProduct = (inThisProduct!!)
                        event.mPreviewCount = (1)
                        EventBus.getDefault().post(event)
                    }

                }
            }
            10 -> {
                run {
                    val protds = inThisProduct!!
                    // Readable grid content opens through openGridContent; otherwise a preview
                    // event with count 1 is posted.
                    if (protds.state == ProductInfo.STATE_READY || protds.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                        run {
                            RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                            openGridContent(inThisProduct!!)
                        }
                    } else {
                        val event: IssuePreviewEvent = IssuePreviewEvent()
                        event.mProduct = (inThisProduct!!)
                        event.mPreviewCount = (1)
                        EventBus.getDefault().post(event)
                    }

                }
            }

            else -> {
                //empty
            }
        }

        val context = mActivity

        // Cover-page dispatches are excluded from the rating count; every other code, including 0,
        // counts.
        val isRatingEvent = callingFrom != 3
        if (isRatingEvent && context is AlvaVexActivity) {
            AppRater.getInstance(context).incrementEventHit()
        }

    }

    /**
     * Stores the product role (null included) under ContentFragment.USER_ROLE, only when mContext
     * is set and app_enable_oauth is true. apply writes asynchronously, so a read right after may
     * still see the old value.
     */
    private fun addUserRoleToReadNow(s: String?) {
        if (mContext != null) {
            if (mContext!!.resources.getBoolean(R.bool.app_enable_oauth)) {
                val _sharedPreferences = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
                val _editor: SharedPreferences.Editor? = _sharedPreferences?.edit()
                _editor?.putString(ContentFragment.USER_ROLE, s)?.apply()
            }
        }
    }

    /**
     * Stores the listeners seperately
     */

    abstract class BaseClickListener(internal var product: ProductInfo?, internal var badgeView: View?,
                                     internal var fragmentManager: FragmentManager?) : View.OnClickListener {

        /**
         * Construction alone overwrites the shared fields. Building listeners for a list of items
         * therefore leaves them pointing at the last item built until a click sets them again.
         */
        init {
            mproduct = this.product
            mbadgeView = this.badgeView
            mFragmentManager = this.fragmentManager
        }
    }

    class ThumbNailClickListener(product: ProductInfo?, badgeView: View,
                                 fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        /**
         * A thumbnail click acts as a cover-page click (3). It checks the downloaded copy first,
         * then the access gate, and otherwise dispatches directly.
         */
        override fun onClick(v: View) {
            callingFrom = 3
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            // Compares the product's expected id with the one stored next to the download. For
            // example, mibId 12 with a file holding 10 shows the outdated-copy dialog; a missing
            // file gives 0 and skips the check.
            val downloadedMibId = getMiBId(product!!).toInt()
            if (downloadedMibId != 0 && mibId != downloadedMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title), mActivity!!.resources.getString(R.string.updated_issue_alert_message), mActivity!!.resources.getString(R.string.updated_issue_alert_button_read), mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && mLogoutPreferences!!.getLogoutType() == 2) {
                if (NetworkUtils.isConnectionAvailable(v.context)) {
                    CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                }
            } else {
                performClickListeners()
            }
        }
    }

    class DownloadClickListener(product: ProductInfo?, badgeView: View?,
                                fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        /**
         * Download clicks skip the outdated-copy check and go straight to the access gate or
         * dispatch.
         */
        override fun onClick(v: View) {
            callingFrom = 1
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && mLogoutPreferences!!.getLogoutType() == 2) {
                if (NetworkUtils.isConnectionAvailable(v.context)) {
                    CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                }
            } else {
                performClickListeners()
            }
        }
    }

    class CancelDownloadClickListener(product: ProductInfo?, badgeView: View?,
                                      fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        /**
         * Unlike the other click listeners, this one leaves the shared fields untouched and acts
         * only on its own product and badge.
         */
        override fun onClick(v: View) {
            // A null product ignores the click. In STATE_DECOMPRESSING the button is disabled
            // instead of showing the cancel dialog.
            if (product == null) return
            if (product!!.state == ProductInfo.STATE_DECOMPRESSING) {
                v.isEnabled = false
            } else {
                removeBadge(product, badgeView)
                // Confirmation runs in CancelAlertActivity, which receives the product as a
                // parcelable extra; the badge is removed before the dialog opens.
                AlertActivityInfo.Builder()
                        .setTitle(R.string.cancel_dialog_title)
                        .setMessage(R.string.cancel_dialog_text)
                        .setPositiveButton(R.string.cancel_dialog_button_yes)
                        .setNegativeButton(R.string.cancel_dialog_button_no)
                        .addParcelableExtra(CancelAlertActivity.PRODUCT_KEY, product!!)
                        .show(v.context, CancelAlertActivity::class.java)
            }
        }
    }

    class ReadClickListener(product: ProductInfo?, badgeView: View?,
                            fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        /**
         * Same flow as the thumbnail click but with code 2, followed by a read analytics event.
         */
        override fun onClick(v: View) {
            callingFrom = 2
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            val downloadedMibId = getMiBId(product!!).toInt()
            if (downloadedMibId != 0 && mibId != downloadedMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title), mActivity!!.resources.getString(R.string.updated_issue_alert_message), mActivity!!.resources.getString(R.string.updated_issue_alert_button_read), mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && mLogoutPreferences!!.getLogoutType() == 2) {
                if (NetworkUtils.isConnectionAvailable(v.context)) {
                    CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                }

            } else {
                performClickListeners()
            }
            // The read event is recorded whichever path was taken above, including when the
            // outdated dialog was shown or the access check was deferred.
            val issueEvents = IssueEvents()
            issueEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Read issue")
            issueEvents.product_id = (product?.id).toString()
            issueEvents.price = product?.price
            if (product!!.productType.equals("subscriptions-api", ignoreCase = false)) {
                issueEvents.analytics_type = "subscription"
            } else {
                issueEvents.analytics_type = "issue"
            }
            issueEvents.currency = product?.currencyCode
            PushEventInDB.getInstance().insertInDB(mContext, issueEvents)

        }
    }

    class ReadZipClickListener(product: ProductInfo?, badgeView: View?,
                               fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        /**
         * Zip content has an outdated-copy check but no access gate.
         */
        override fun onClick(v: View) {
            callingFrom = 7
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            val downloadedMibId = getMiBId(product!!).toInt()
            if (downloadedMibId != 0 && mibId != downloadedMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title), mActivity!!.resources.getString(R.string.updated_issue_alert_message), mActivity!!.resources.getString(R.string.updated_issue_alert_button_read), mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else {
                performClickListeners()
            }
        }
    }

    class ReadPDFClickListener(product: ProductInfo?, badgeView: View?,
                               fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        /**
         * PDF reading needs API level 21 or newer; older devices only get a toast, and the
         * dispatch and rating count are skipped.
         */
        override fun onClick(v: View) {
            callingFrom = 8
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            val downloadedMibId = getMiBId(product!!).toInt()
            if (downloadedMibId != 0 && mibId != downloadedMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title), mActivity!!.resources.getString(R.string.updated_issue_alert_message), mActivity!!.resources.getString(R.string.updated_issue_alert_button_read), mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else if (Build.VERSION.SDK_INT >= 21) {
                performClickListeners()
            } else {
                Toast.makeText(mActivity, mActivity!!.getString(R.string.pdf_read_version_error), Toast.LENGTH_LONG).show()
            }
        }
    }

    class PlayVideoClickListener(product: ProductInfo?, badgeView: View?,
                                 fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        /**
         * Same as zip, except that the outdated-copy dialog uses the play label for its open
         * button.
         */
        override fun onClick(v: View) {
            callingFrom = 9
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            val downloadedMibId = getMiBId(product!!).toInt()
            if (downloadedMibId != 0 && mibId != downloadedMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title), mActivity!!.resources.getString(R.string.updated_issue_alert_message), mActivity!!.resources.getString(R.string.updated_issue_alert_button_play), mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else {
                performClickListeners()
            }
        }
    }

    class ReadGridClickListener(product: ProductInfo?, badgeView: View?,
                                fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        /**
         * Grid content has an outdated-copy check but no access gate.
         */
        override fun onClick(v: View) {
            callingFrom = 10
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            val downloadedMibId = getMiBId(product!!).toInt()
            if (downloadedMibId != 0 && mibId != downloadedMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title), mActivity!!.resources.getString(R.string.updated_issue_alert_message), mActivity!!.resources.getString(R.string.updated_issue_alert_button_read), mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else {
                performClickListeners()
            }
        }
    }

    class PurchaseClickListener(product: ProductInfo?, badgeView: View?,
                                fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        /**
         * Without the initial page flag, or with any logout type but 2, this dispatches directly.
         * The purchase-start analytics are recorded afterwards in every case, including when the
         * access check was deferred or skipped offline.
         */
        override fun onClick(v: View) {
            callingFrom = 5
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            if (v.context.resources.getBoolean(R.bool.app_enable_initial_page)) {
                if (mLogoutPreferences!!.getLogoutType() == 2) {
                    if (NetworkUtils.isConnectionAvailable(v.context)) {
                        CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                    }

                } else {
                    performClickListeners()
                }
            } else {
                performClickListeners()
            }
            savePurchaseStartAnalytics(product)

        }
    }

    class SubscribeClickListener(product: ProductInfo?, badgeView: View?,
                                 fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        /**
         * Subscribe clicks have no outdated-copy check; they pass the access gate or dispatch with
         * code 4.
         */
        override fun onClick(v: View) {
            callingFrom = 4
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && mLogoutPreferences!!.getLogoutType() == 2) {
                if (NetworkUtils.isConnectionAvailable(v.context)) {
                    CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                }

            } else {
                performClickListeners()
            }
        }
    }

    class ShareClickListener(product: ProductInfo?, badgeView: View?,
                             fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        /**
         * Share clicks use the same access gate as subscribe, then dispatch with code 6.
         */
        override fun onClick(v: View) {
            callingFrom = 6
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
            mLogoutPreferences = LogoutPreferences(mContext!!)
            if (v.context.resources.getBoolean(R.bool.app_enable_initial_page) && mLogoutPreferences!!.getLogoutType() == 2) {
                if (NetworkUtils.isConnectionAvailable(v.context)) {
                    CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                }

            } else {
                performClickListeners()
            }
        }
    }

    /**
     * Holds a non-null product and, unlike BaseClickListener, never writes the object's shared
     * fields.
     */
    abstract class BaseCheckedChangeListener(product: ProductInfo, internal var badgeView: View?) : CompoundButton.OnCheckedChangeListener {
        internal var product: ProductInfo = product
    }

    /**
     * The product is unwrapped with !! during construction, so a null product throws at creation
     * instead of at the first toggle.
     */
    class FavoriteCheckedChangeListener(product: ProductInfo?, badgeView: View?, favoriteCallbacks: FavoriteCallbacks) : BaseCheckedChangeListener(product!!, badgeView) {
        internal var mFavoriteCallbacks: FavoriteCallbacks = favoriteCallbacks
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Type 1 products are ignored entirely: no callback and no badge removal.
            if (product.type == 1) {
                return
            }
            // The favorite key is the storage path directly followed by the product id, with no
            // separator added, and it is passed unchanged to both callbacks.
            val productName = FulfillmentService.getService()!!.storagePath + product.id.toString()
            if (isChecked) {
                // Requires a non-null title; whether the content can be read now is passed as
                // state == STATE_READY.
                mFavoriteCallbacks.onFavoriteAdded("$productName", "null", product.title!!, 0, 1, product.contentType, product.state == ProductInfo.STATE_READY, product.readMibBackwards, product.role)

            } else {
                mFavoriteCallbacks.onFavoriteRemoved("$productName", "null")
            }
            removeBadge(product, badgeView)
        }
    }

    /**
     * Offers to re-download or to open the outdated local copy. The download label is placed on
     * the positive button and the read label on the negative one. API 21 and newer get the
     * Material alert theme.
     */
    internal fun showDialog(context: Activity, productInfo: ProductInfo?, dialogTitle: String, dialogMessage: String, readBtnTxt: String, downloadBtnTxt: String, type: Int) {
        val alertDialogBuilder: AlertDialog.Builder = if (Build.VERSION.SDK_INT >= 21) {
            AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
        } else
            AlertDialog.Builder(context)

        alertDialogBuilder
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(downloadBtnTxt) { _, _ ->
                    // Replaces the outdated local copy with a fresh download
                    if (productInfo != null) {
                        // Deletes before downloading so the new copy replaces the old one. A null
                        // IssueManager instance skips both calls without notice.
                        IssueManager.getInstance()?.deleteIssue(productInfo)
                        IssueManager.getInstance()?.startDownload(productInfo)
                    }
                }
                .setNegativeButton(readBtnTxt) { _, _ ->
                    // Opens the copy that is already on the device
                    mproduct = productInfo
                    // Restoring type makes the dispatch follow the original click even if another
                    // listener has written callingFrom meanwhile. This path bypasses the access
                    // gate and relies on mView, mContext and mActivity from the last click.
                    callingFrom = type
                    performClickListeners()
                }.show()

    }

    /**
     * No separator is inserted after storagePath, so it must already end with one: storagePath
     * "/data/issues/" and id 42 give "/data/issues/42/index.html".
     */
    fun hTMLContentPath(product: ProductInfo): String? {
        return FulfillmentService.getService()!!.storagePath + product.id.toString() + "/index.html"
    }

    /**
     * Prefers the local folder at storagePath plus id when it exists and an activity is known.
     * Otherwise it asks for the issue directory to be loaded as a MIB, and it does nothing when
     * that directory string is empty or null.
     */
    fun openGridContent(product: ProductInfo) {
        addUserRoleToReadNow(product.role)
        var gridContentLocation = FulfillmentService.getService()!!.storagePath + product.id.toString()
        val gridContentFile = File(gridContentLocation)
        if (gridContentFile.exists() && mActivity != null) {
            EventBus.getDefault().post(OpenGridContent(mActivity!!.resources.getString(R.string.grid_content), gridContentFile.path, false))
        } else {
            if (!TextUtils.isEmpty(product.issueDirectory)) {
                val event = LoadNewMIBEvent()
                event.mMIBPath = product.issueDirectory
                event.mUrl = product.contentUrl
                EventBus.getDefault().post(event)
            }
        }
    }

    fun openHTMLContent(product: ProductInfo) {
        addUserRoleToReadNow(product.role)
        val contentFile = File(hTMLContentPath(product))
        if (contentFile.exists() && mActivity != null) {
            EventBus.getDefault().post(OpenHtmlContentEvent(mActivity!!.resources.getString(R.string.non_mib_content_title), "file://" + hTMLContentPath(product)!!, false))
        } else {
            if (!TextUtils.isEmpty(product.issueDirectory)) {
                val event = LoadNewMIBEvent()
                event.mMIBPath = product.issueDirectory
                event.mUrl = product.contentUrl
                EventBus.getDefault().post(event)
            }
        }
    }

    /**
     * A packed .mib file at storagePath plus id plus ".mib" takes priority and is sent for
     * decompression. Without it, the issue directory is loaded, and nothing happens if that string
     * is empty.
     */
    fun openIssue(product: ProductInfo) {
        addUserRoleToReadNow(product.role)
        val mibFile = File(FulfillmentService.getService()!!.storagePath + product.id.toString() + ".mib")
        if (mibFile.exists()) {
            EventBus.getDefault().post(DecompressIssueEvent(mibFile.path, null))
        } else {
            if (!TextUtils.isEmpty(product.issueDirectory)) {
                val event = LoadNewMIBEvent()
                event.mMIBPath = product.issueDirectory
                event.mUrl = product.contentUrl
                // Backwards reading starts at the vertical count that issue.xml reports, so the
                // reader opens at the end.
                if(product.readMibBackwards){
                    val endVertical = IssueXmlParser.getVerticalsCount(File(product.issueDirectory+"/issue.xml"))
                    event.mStartVertical = endVertical
                    event.mReadMibBackwards = product.readMibBackwards
                }
                EventBus.getDefault().post(event)
            }
        }
        // Runs after either opening path: preview products have their id, entitlement, preview
        // flags and preview index stored for later reads through PreviewProductSharedPreferences.
        if (FulfillmentService.getService()!!.mAppConfig != null && FulfillmentService.getService()!!.mAppConfig!!.preview_enabled && product.interactablePreviewEnable && !product.isEntitled && product.verticalPreviewToIndex > 0) {
            val context = mContext?.applicationContext
            val previewIssuePrefs = PreviewProductSharedPreferences(context)
            previewIssuePrefs.productId = product.id
            previewIssuePrefs.productEntitled = product.isEntitled
            previewIssuePrefs.productPreview = product.interactablePreviewEnable
            previewIssuePrefs.previewEnabled = FulfillmentService.getService()!!.mAppConfig!!.preview_enabled
            previewIssuePrefs.productVerticalIndex = product.verticalPreviewToIndex
        }
    }

    /**
     * The PDF is expected as a file named by the product id directly under storagePath. The title
     * must be non-null when the file exists; otherwise the issue directory is loaded as a MIB.
     */
    fun openPDFContent(product: ProductInfo) {
        addUserRoleToReadNow(product.role)
        val pdfFile = File(FulfillmentService.getService()!!.storagePath + product.id.toString())
        if (pdfFile.exists() && mActivity != null) {
            EventBus.getDefault().post(OpenPdfContent(mActivity!!.resources.getString(R.string.pdf_content), pdfFile.path, product.title!!, 0, false))

        } else {
            if (!TextUtils.isEmpty(product.issueDirectory)) {
                val event = LoadNewMIBEvent()
                event.mMIBPath = product.issueDirectory
                event.mUrl = product.contentUrl
                EventBus.getDefault().post(event)
            }
        }
    }

    /**
     * Hides the badge view when one is given, and always posts RemoveBadgeEvent, even with a null
     * product, so subscribers can update their own badge state.
     */
    fun removeBadge(product: ProductInfo?, badgeView: View?) {
        if (badgeView != null) {
            badgeView.visibility = View.GONE
        }
        val removeBadgeEvent = RemoveBadgeEvent()
        removeBadgeEvent.product = product
        EventBus.getDefault().post(removeBadgeEvent)
    }

    /**
     * The dialog cannot be cancelled by touching outside or pressing back; its single button only
     * dismisses it and starts no purchase or subscription.
     */
    fun openDisableSubscriptionApiDialog(view: View) {
        val alertDialog = AlertDialog.Builder(view.context)
        alertDialog.setTitle(view.context.resources.getString(R.string.title_subscription_signed_in))
                .setMessage(view.context.resources.getString(R.string.message_subscription_signed_in)).setCancelable(false)
                .setPositiveButton(view.context.resources.getString(R.string.button_subscription_signed_in)) { dialog, _ -> dialog.dismiss() }
        alertDialog.create().show()
    }
}
