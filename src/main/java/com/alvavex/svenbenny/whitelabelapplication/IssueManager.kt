/*
 * Keeps the app's runtime catalogue of issues, subscription tiers and folders in step with the
 * bound fulfillment, download and favorites services and with the issue directories under the
 * storage path. init(Context) binds the services, and init() later asks for the library. The
 * library listener updates badges, deletes expired issues and sends further requests whose
 * callbacks fill productList. Download, re-download, cancel and delete methods change files on
 * disk and each ProductInfo's state, while a cached per-product DownloadListener moves that state
 * on to decompressing, ready or failed. EventBus events drive purchases, decompression progress,
 * badges and read state, and most methods expect the fulfillment binder to be connected before
 * they run.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import androidx.collection.LongSparseArray
import androidx.fragment.app.FragmentActivity

import com.alvavex.fulfillmentkit.util.SubscriptionDetails
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.events.ShowPreviewIssueEvent
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.ImportWizardDecompressEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.FolderList

import de.greenrobot.event.EventBus

import java.io.File
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet
import java.util.concurrent.Executors

import org.apache.commons.io.FileUtils

/**
 * Class to manage the products during runtime .
 *
 */
class IssueManager private constructor() {

    /**
     * Read once, when the singleton is built, so WhiteLabelApplication.instance must already exist
     * by then; the template names it is meant to match are the TEMPLATE_ constants in the
     * companion object.
     */
    var template_type: String = WhiteLabelApplication.instance!!.getResources().getString(R.string.app_template_type)

    /**
     * Every library request in this class ends here, whether it comes from init(), a successful
     * subscription purchase, the update methods or the active-subscription check. A reply that
     * arrives after destroy() finds isInitialized false and is dropped without touching badges,
     * files or products.
     */
    private val mRequestLibraryListener: Listeners.RequestLibraryListener = object : Listeners.RequestLibraryListener {
        override fun onResult(library: Library?) {
            if (!isInitialized) {
                return
            }

            // Badges and expired issues are handled first, from the same library object, before
            // the issue and subscription lists are requested. Those replies go to
            // mIssueRequestListener and mSubscriptionListener, so productList is filled only after
            // this callback has run.
            if (library != null) {
                updateBadges(library)
                deleteExpiredIssues(library)
                if (mFulfillmentBinder?.service != null) {
                    mFulfillmentBinder!!.service.requestAvailableIssues(mIssueRequestListener)
                }
                if (mFulfillmentBinder?.service != null) {
                    mFulfillmentBinder!!.service.requestAvailableSubscriptions(mSubscriptionListener)
                }
                // Active subscriptions are checked only for the Google store: either once the
                // store manager is initialized, or otherwise when the pull-to-refresh flag is set.
                // The reply goes to mActiveSubscriptionsListener, which can request the library
                // again and so bring control back here.
                if (StoreManager.instance!!.isInitialized && StoreManager.instance!!.storeType == StoreManager.STORE_GOOGLE) {
                    mFulfillmentBinder!!.service.requestActiveSubscriptions(mActiveSubscriptionsListener)
                } else if (AlvaVexActivity.PULLTOREFRESH_CALLED) {
                    if (StoreManager.instance!!.storeType == StoreManager.STORE_GOOGLE) {
                        mFulfillmentBinder!!.service.requestActiveSubscriptions(mActiveSubscriptionsListener)
                    }
                }
            }
        }
    }

    /**
     * Passed to requestFolders by updateFoldersList; its callback replaces foldersData.
     */
    internal val mRequestFolderListener = FolderRequestListener(this)

    /**
     * Bound in init(Context) and released in destroy(); once connected it gives
     * mFulfillmentBinder, which nearly every method below dereferences with !!.
     */
    private val mFulfillmentServiceConnection = FulfillmentServiceConnection(this)

    /**
     * If the subscription has expired, then the issue
     * needs to be deleted.
     */

    private fun deleteExpiredIssues(library: Library?) {
        if (library == null || library.expiredProducts == null) {
            return
        }
        val expiredProducts = library.expiredProducts!!
        var issuesDeletedCount = 0
        // Each expired product id is appended directly to the storage path to find its directory;
        // for example a storage path of "/s/" and id 42 give "/s/42". Ids with nothing on disk are
        // skipped, so the count only covers directories that are really deleted.
        for (oldProduct in expiredProducts) {
            val file = File("" + mFulfillmentBinder!!.service.storagePath + oldProduct)
            if (!file.exists()) {
                continue
            }

            var expiry_date: String? = null
            try {
                expiry_date = library.getExpiredProductExpiryDate(oldProduct)
                // The difference is negative once the expiry timestamp has passed, so only issues
                // whose expiry lies in the past are removed. A timestamp that cannot be parsed
                // throws ParseException, which the catch below turns into a stack trace, skipping
                // just this product.
                if (getTimeDifferenceToNow(expiry_date) < 0) {
                    val settings = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, 0)
                    // Forgets the remembered last opened issue when it is the one being deleted,
                    // so the app is not sent back to a directory that no longer exists.
                    if (settings.getString("issue", null) == file.absolutePath) {
                        settings.edit().remove("issue").apply()
                    }
                    // The product is looked up as type 0; it must be in productList at this point,
                    // since the !! below fails otherwise.
                    val info = productList.getProductItem(oldProduct, 0)
                    // The product goes back to purchasable and the favorites service is told to
                    // drop its favorite, keyed by the same storage path plus id, before the files
                    // are removed.
                    info!!.state = ProductInfo.STATE_READY_TO_PURCHASE
                    val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
                    val msgBundle = Bundle()
                    msgBundle.putString(FavoritesService.FAVORITE_NAME_KEY, mFulfillmentBinder!!.service.storagePath + oldProduct)
                    msg.data = msgBundle
                    try {
                        mFavoritesService!!.send(msg)
                    } catch (exception: RemoteException) {
                        // Nothing to do here for now.
                    }

                    FileUtils.deleteQuietly(file)
                    issuesDeletedCount++
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }
        // A single deletion shows the singular message; for, say, three deletions the plural
        // message is formatted with 3. With no deletions nothing is shown.
        if (issuesDeletedCount > 0) {
            val msg: String
            if (issuesDeletedCount == 1) {
                msg = mContext!!.getResources().getString(R.string.expired_issues_dialog_message_sing)
            } else {
                msg = String.format(mContext!!.getResources().getString(R.string.expired_issues_dialog_message_plur), issuesDeletedCount)
            }
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Reply address given to the favorites service with MSG_ADD_CLIENT and MSG_REMOVE_CLIENT;
     * messages sent back to it are handled by IncomingHandler, which keeps only a weak reference
     * to this manager.
     */
    internal val mMessenger = Messenger(IncomingHandler(this))

    /**
     * Null until the favorites service connects and again after it disconnects. disableIssues,
     * deleteIssue and deleteExpiredIssues call send on it with !!, so they rely on the connection
     * being up.
     */
    internal var mFavoritesService: Messenger? = null

    private val mFavoriteServiceConnection = object : ServiceConnection {
        // On connection the messenger is stored, the bound flag set, and mMessenger registered as
        // a client so favorite changes are pushed back to IncomingHandler. A failed send is
        // ignored.
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            mFavoritesService = Messenger(service)
            isFavoriteServiceBound = true

            val msg = Message.obtain(null, FavoritesService.MSG_ADD_CLIENT)
            msg.replyTo = mMessenger

            try {
                mFavoritesService!!.send(msg)
            } catch (exception: RemoteException) {
                // Nothing to do here for now.
            }

        }

        // Clears the messenger so later destroy() calls, which use ?. here, skip the unregister
        // message.
        override fun onServiceDisconnected(name: ComponentName?) {
            mFavoritesService = null
            isFavoriteServiceBound = false
        }
    }

    /**
     * Bound in onStart and released in onStop, separately from the services bound in
     * init(Context); its callback sets mDownloadService.
     */
    private val mDownloadServiceConnection = DownloadServiceConnection(this)

    /**
     * One listener per product id, created lazily by getListener and never removed in this class,
     * so a reattached download reuses the same object.
     */
    private val mDownloadListeners = LongSparseArray<DownloadListener>()

    var folderList = FolderList()
        set
    /**
     * Replaced only by the folder request callback, with a copy of a non-empty folder list; a null
     * or empty reply keeps the previous folders.
     */
    var foldersData: MutableList<Folders>? = ArrayList()
        internal set
    var productList = ProductList()
        set


    init {
        // Registering with the greenrobot EventBus is what lets the onEvent methods below receive
        // events on the posting thread and the onEventMainThread methods receive them on the main
        // thread.
        EventBus.getDefault().register(this)
        productList = ProductList()
        folderList = FolderList()
    }

    /**
     * Disables an issue, removes it from the grid and deletes its files.
     *
     * @param product issue to disable
     */
    fun disableIssues(product: ProductInfo) {
        // Products without a directory have nothing to remove. Unlike deleteIssue, this takes the
        // product out of productList, posts RemoveIssuesEvent and DownloadedIssuesEvent with their
        // button flag set to 1, and deletes the files on the calling thread.
        if (TextUtils.isEmpty(product.issueDirectory)) {
            return
        }
        val issue = File(product.issueDirectory)
        if (issue.exists()) {
            val settings = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, 0)
            // The last opened issue is stored under ISSUE_KEY as an absolute path; when it matches
            // this issue the remembered entry is removed.
            if (settings.getString(ContentFragment.ISSUE_KEY, null) == issue.absolutePath) {
                settings.edit().remove("issue").apply()
            }
            product.state = ProductInfo.STATE_READY_TO_DOWNLOAD
            productList.remove(product)
            val eventRemove = RemoveIssuesEvent()
            eventRemove.mRemoveIssuesButton = 1
            EventBus.getDefault().post(eventRemove)
            val e = DownloadedIssuesEvent()
            e.mDownloadedIssuesButton = 1
            EventBus.getDefault().post(e)

            // The favorites service is asked to mark the entry for this directory as unavailable
            // rather than to remove it, unlike the expiry path, which sends MSG_REMOVE_FAVORITE.
            val msg = Message.obtain()
            msg.what = FavoritesService.MSG_SET_AVAILABLE
            val msgBundle = Bundle()
            msgBundle.putString(FavoritesService.ISSUE_ID_KEY, issue.absolutePath)
            msgBundle.putBoolean(FavoritesService.IS_AVAILABLE_KEY, false)
            msg.data = msgBundle
            try {
                mFavoritesService!!.send(msg)
            } catch (exception: RemoteException) {
                // Nothing to do here for now.
            }

            // deleteQuietly reports failure only through its return value, which is not checked
            // here, so a partly deleted directory leaves no error.
            FileUtils.deleteQuietly(issue)
        }
    }


    /**
     * Corrects the state of a product that was left in a downloading state.
     *
     * @param product The product to fix the state of.
     */
    fun fixDownloadState(product: ProductInfo) {
        // Only the two downloading states are repaired; any other state is left alone. The first
        // block trusts what is on disk: a complete issue becomes READY and is announced through
        // postDownloadComplete, and a DOWNLOADING issue whose metadata is already present becomes
        // readable while downloading. Without an app config every check treats preview_enabled as
        // false.
        if (product.state == ProductInfo.STATE_DOWNLOADING || product.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
            val issuePath = product.issueDirectory
            if (issuePath != null) {
                if (mFulfillmentBinder!!.service.mAppConfig != null) {
                    if (MIBDownloadService.isIssueDownloaded(issuePath, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                        product.state = ProductInfo.STATE_READY
                        mFulfillmentBinder!!.service.postDownloadComplete(product.id, product.mibId)
                    } else if (product.state == ProductInfo.STATE_DOWNLOADING) {
                        if (MIBDownloadService.isMetadataDownloaded(issuePath, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex))
                            product.state = ProductInfo.STATE_DOWNLOADING_READY_TO_READ
                    }
                } else {
                    if (MIBDownloadService.isIssueDownloaded(issuePath, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                        product.state = ProductInfo.STATE_READY
                        mFulfillmentBinder!!.service.postDownloadComplete(product.id, product.mibId)
                    } else if (product.state == ProductInfo.STATE_DOWNLOADING) {
                        if (MIBDownloadService.isMetadataDownloaded(issuePath, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex))
                            product.state = ProductInfo.STATE_DOWNLOADING_READY_TO_READ
                    }
                }

                // Without a bound download service the state stays as the disk check above left
                // it.
                if (mDownloadService == null) {
                    return
                }
                val productUrl = product.contentUrl
                // A download that the service still reports as running keeps its downloading
                // state, and the cached listener from getListener is reattached so progress and
                // completion keep updating this product.
                if (productUrl != null && mDownloadService!!.isDownloadingIssue(productUrl)) {
                    if (mFulfillmentBinder!!.service.mAppConfig != null) {
                        if (product.state == ProductInfo.STATE_DOWNLOADING) {
                            if (MIBDownloadService.isMetadataDownloaded(issuePath, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                                product.state = ProductInfo.STATE_DOWNLOADING_READY_TO_READ
                            }
                        }
                    } else if (product.state == ProductInfo.STATE_DOWNLOADING && (MIBDownloadService.isMetadataDownloaded(issuePath, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex))) {
                        product.state = ProductInfo.STATE_DOWNLOADING_READY_TO_READ
                    }
                    mDownloadService!!.addIssueDownloadListener(product.contentUrl!!, getListener(product))
                    return
                }
                // Nothing is downloading any more, so the issue is either complete or failed; for
                // example a product left DOWNLOADING whose files are incomplete and no longer
                // queued ends as STATE_DOWNLOAD_FAILED.
                if (mFulfillmentBinder!!.service.mAppConfig != null) {
                    product.state = if (MIBDownloadService.isIssueDownloaded(issuePath, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex))
                        ProductInfo.STATE_READY
                    else
                        ProductInfo.STATE_DOWNLOAD_FAILED
                } else {
                    product.state = if (MIBDownloadService.isIssueDownloaded(issuePath, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex))
                        ProductInfo.STATE_READY
                    else
                        ProductInfo.STATE_DOWNLOAD_FAILED
                }
            }
        }
    }

    /**
     * for Bringing data of both productList and foldersData
     */
    fun folderAllData(pro: ProductList?, arr: List<Folders>?): List<Any> {

        // Grid content is built in a fixed order: available subscription products that are not
        // already active, then the given folders, then unmapped issues. Both product groups pass
        // through TreeSets ordered by sProductInfoComparator, so each group comes out sorted and
        // two products that compare as equal keep only one entry. pro must not be null whenever a
        // product group is built.
        val dataFinal = ArrayList<Any>()
        //Sort the AvailableSubscriptionProducts
        if (subscriptionIssueIdsData != null && !subscriptionIssueIdsData!!.isEmpty()) {
            val sortedSubscription = TreeSet(sProductInfoComparator)
            for (subscriptionProudId in subscriptionIssueIdsData!!) {
                // Only the first product with a matching id is considered, and it joins the set
                // only if displayInIssuesGridView allows it.
                for (info in pro!!.filteredData) {
                    if (info.id == subscriptionProudId) {
                        if (info.displayInIssuesGridView()) {
                            sortedSubscription.add(info)
                        }
                        break
                    }
                }
            }

            //Remove AvailableSubscriptionProducts ActiveSubsProduct
            if (activeSubscriptionIssueIdsData != null && !activeSubscriptionIssueIdsData!!.isEmpty()) {
                for (activeProudId in activeSubscriptionIssueIdsData!!) {
                    // The loop breaks right after removing, before the TreeSet iterator can move
                    // on and throw ConcurrentModificationException for the change.
                    for (info in sortedSubscription) {
                        if (info.id == activeProudId) {
                            sortedSubscription.remove(info)
                            break
                        }
                    }
                }
            }

            dataFinal.addAll(sortedSubscription)
        }

        //Adding Folders
        if (arr != null && !arr.isEmpty()) {
            // Folders are appended as given, keeping the order of arr and without sorting.
            val customFolders = ArrayList<Any>()
            customFolders.addAll(arr)
            dataFinal.addAll(customFolders)
        }

        //Adding Issues
        if (pro!!.filteredData != null && unMappedIssueIdsData != null && !pro.filteredData.isEmpty() && !unMappedIssueIdsData!!.isEmpty()) {
            val sortedList = TreeSet(sProductInfoComparator)
            for (unmappedProudId in unMappedIssueIdsData!!) {
                for (info in pro.filteredData) {
                    if (info.id == unmappedProudId) {
                        sortedList.add(info)
                        break
                    }
                }
            }
            dataFinal.addAll(sortedList)
        }
        return dataFinal
    }


    private val activeSubscriptionIssueIdsData: List<Long>?
        get() {
            // Null when the fulfillment service is not bound, or when it has no library yet.
            if (mFulfillmentBinder == null) {
                return null
            }
            val library: Library? = mFulfillmentBinder!!.service.mLibrary
            return library?.activeSubscriptionProducts
        }

    /**
     * Returns the issues found in local directories that contain an export.xml file.
     *
     * @return [ProductInfo] list of imported issues. Can be null.
     */
    private val importedIssues: Collection<ProductInfo>?
        get() {
            // A direct subdirectory of the storage path counts as imported only if it contains a
            // regular file named export.xml, and each such directory becomes a new ProductInfo.
            // Null is returned, not an empty list, when there are no subdirectories at all.
            val importDirectories = localIssueDirectories
            if (importDirectories != null && importDirectories.size > 0) {
                val importedIssues = ArrayList<ProductInfo>()
                for (directory in importDirectories) {
                    val path = directory.absolutePath + File.separator + "export.xml"
                    val file = File(path)
                    if (file.exists() && file.isFile) {
                        importedIssues.add(ProductInfo(directory, mContext!!))
                    }
                }
                return importedIssues
            }
            return null
        }

    /**
     * Returns the download listener for a specific download.
     *
     * @param product     ProductInfo of issue to get listener from.
     * @return  Download listener.
     */
    private fun getListener(product: ProductInfo): DownloadListener {
        // The first call for a product id creates and caches its listener; later calls, from
        // fixDownloadState, startDownload or reDownload, get the same instance, so the service is
        // never handed two different listeners for one product.
        var downloadListener: DownloadListener? = mDownloadListeners.get(product.id)
        if (downloadListener == null) {
            downloadListener = DownloadListener(product.id)
            mDownloadListeners.put(product.id, downloadListener)
        }
        return downloadListener
    }


    private val localIssueDirectories: Array<File>?
        get() {
            // Without a storage path there are no local directories, so null is returned.
            val storagePath = FulfillmentService.getService()?.storagePath ?: return null
            // Only directories directly under the storage path are returned; plain files are
            // filtered out, and a missing or non-directory storage path gives null.
            val des = File(storagePath)
            return if (!des.exists() || !des.isDirectory) {
                null
            } else des.listFiles { file -> file.isDirectory }
        }


    private val subscriptionIssueIdsData: List<Long>?
        get() {
            // Null when the fulfillment service is not bound, or when it has no library yet.
            if (mFulfillmentBinder == null) {
                return null
            }
            val library: Library? = mFulfillmentBinder!!.service.mLibrary
            return library?.available_subscription_products
        }

    /**
     * Returns the time from now until the given UTC timestamp.
     *
     * @param timeStampToChecked Date of the subscription expired.
     * @return long the difference between the current time to the expiry date.
     */
    @Throws(ParseException::class)
    private fun getTimeDifferenceToNow(timeStampToChecked: String?): Long {
        // The pattern quotes T and Z as literal characters, so no zone is read from the text;
        // setting the formatter to UTC is what makes the time be read as UTC. The result is in
        // milliseconds, positive while the timestamp is ahead and negative once it has passed; a
        // timestamp one hour ahead gives about 3600000.
        val plainFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        plainFormat.setTimeZone(TimeZone.getTimeZone("UTC"))

        val parsedDate = plainFormat.parse(timeStampToChecked)
        val expiryDateInMillisecond = parsedDate.time
        val currentTimeInMillisecond = System.currentTimeMillis()

        return expiryDateInMillisecond - currentTimeInMillisecond
    }

    private var mUnMappedIssueIds: List<Long> = ArrayList()

    private val unMappedIssueIdsData: List<Long>?
        get() {
            if (mFulfillmentBinder == null) {
                return null
            }
            val library = mFulfillmentBinder!!.service.mLibrary
            if (library != null) {
                // Whenever a library exists, its unmapped id list must be non-null, because of the
                // !! here; the list is also kept in mUnMappedIssueIds.
                val unmappedIssueIds = library.unmapped_issue_ids!!
                mUnMappedIssueIds = unmappedIssueIds
                return unmappedIssueIds
            }
            return null
        }

    /**
     * Returns whether Google subscriptions are hidden while a session is active.
     *
     * @return  Flag indicating if subscriptions should be hidden.
     */
    fun hideGoogleSubscriptions(): Boolean {
        // True only when the app_hide_subscription resource is set and the fulfillment service
        // holds a session token; mContext must already be set by init(Context).
        return mContext?.getResources()?.getBoolean(R.bool.app_hide_subscription)!! && FulfillmentService.getService()?.sessionToken != null
    }

    /**
     * Downloads and displays available issue data. Should be called when the main fragment is loaded.
     */
    fun init() {
        // Needs a connected fulfillment binder. With OAuth enabled and a user role, the library is
        // requested for that role, otherwise it is requested with caching allowed. Imported and
        // local issues are then added to productList straight from disk, without waiting for the
        // library reply.
        LogUtils.e(LOG_TAG, "init() called with: ")
        if (mContext != null) {
            if (mContext!!.getResources().getBoolean(R.bool.app_enable_oauth) && ManageOAuth.getInstance(mContext).oAuthUserRole() != null) {
                mFulfillmentBinder!!.service.requestLibraryRole(mRequestLibraryListener, ManageOAuth.getInstance(mContext).oAuthUserRole())
            } else {
                mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, true)
            }
        } else {
            mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, true)
        }
        val importedIssues = importedIssues
        if (importedIssues != null && !importedIssues.isEmpty()) {
            productList!!.addAll(importedIssues)
        }
        val localProducts = localProducts
        if (localProducts != null && !localProducts.isEmpty()) {
            productList!!.addAll(localProducts)
        }
        // Purchases are refreshed only once the store manager reports it is initialized.
        if (StoreManager.instance!!.isInitialized) {
            StoreManager.instance!!.updatePurchases(false)
        }
    }

    private fun showToast(stringId: Int) {
        // mContext must be set; the resources check does not guard against a null context.
        if (mContext!!.getResources() != null)
            Toast.makeText(mContext, stringId, Toast.LENGTH_LONG).show()
    }

    fun addToUnreadList(issueId: String) {
        // The issue id becomes a key in the read-state preferences; getAllUnreadIssueIds later
        // parses every key as a Long, so ids stored here must be numeric.
        val settings = mContext!!.getSharedPreferences(BaseIssueGridViewAdapter.ISSUE_READ_STATE, 0)
        settings.edit().putBoolean(issueId, true).apply()
    }

    fun analyticsPush(product: ProductInfo, isIssueDownloadComplete: Boolean,
                      isIssueDownloadFailed: Boolean, isIssueDownloadStart: Boolean) {
        // Each flag that is true records its own event, so one call can store up to three. The
        // event follows the product: a "subscriptions-api" product type, compared
        // case-sensitively, gives the subscription event, otherwise a non-null price gives the
        // paid event and a null price the free one. For example, a product with a null price and
        // only the complete flag set stores "Free issue download complete" with type "issue".
        if (isIssueDownloadComplete) {
            val eventsIssue = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

            if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                eventsIssue.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription api issue download complete"))
                eventsIssue.setAnalytics_type("subscription")
            } else {
                if (product.price != null) {
                    eventsIssue.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue download complete"))
                    eventsIssue.setAnalytics_type("issue")
                } else {
                    eventsIssue.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Free issue download complete"))
                    eventsIssue.setAnalytics_type("issue")
                }
            }
            eventsIssue.setPrice(product.price)
            eventsIssue.setCurrency(product.currencyCode)
            eventsIssue.setProduct_id("" + product.id)
            PushEventInDB.getInstance().insertInDB(mContext, eventsIssue)
        }
        if (isIssueDownloadFailed) {
            val eventsIssue = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

            if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                eventsIssue.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription api issue download failed"))
                eventsIssue.setAnalytics_type("subscription")
            } else {
                if (product.price != null) {
                    eventsIssue.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue download failed"))
                    eventsIssue.setAnalytics_type("issue")
                } else {
                    eventsIssue.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Free issue download failed"))
                    eventsIssue.setAnalytics_type("issue")
                }
            }
            eventsIssue.setPrice(product.price)
            eventsIssue.setCurrency(product.currencyCode)
            eventsIssue.setProduct_id("" + product.id)
            PushEventInDB.getInstance().insertInDB(mContext, eventsIssue)
        }
        if (isIssueDownloadStart) {
            val eventsIssue = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()
            if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                eventsIssue.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription api issue download start"))
                eventsIssue.setAnalytics_type("subscription")
            } else {
                if (product.price != null) {
                    eventsIssue.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue download start"))
                    eventsIssue.setAnalytics_type("issue")
                } else {
                    eventsIssue.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Free issue download start"))
                    eventsIssue.setAnalytics_type("issue")
                }
            }
            eventsIssue.setPrice(product.price)
            eventsIssue.setCurrency(product.currencyCode)
            eventsIssue.setProduct_id("" + product.id)
            PushEventInDB.getInstance().insertInDB(mContext, eventsIssue)
        }
    }

    /**
     * Cancels the Download from the download service.
     *
     * @param id
     */
    fun cancelDownload(id: Long) {
        // The id is looked up as type 0; when no such product exists, null is passed on and the
        // other overload does nothing.
        cancelDownload(productList!!.getProductItem(id, 0))
    }

    /**
     * Clears any product data from the current manager Set all app entitlements to false.
     */
    fun clearProducts() {
        // Only type 0 products lose their entitlement; type 1 products keep theirs. Folders and
        // products are then cleared and the filter re-run so filtered views see an empty list.
        for (product in productList!!) {
            if (product.type == 0) {
                product.isEntitled = false
            }
        }
        folderList!!.clear()
        productList!!.clear()
        productList!!.updateFilter()
    }

    /**
     * Deletes an issue.
     *
     * @param product The issue to delete.
     */
    fun deleteIssue(product: ProductInfo) {
        // Products without a directory, or whose directory is already gone, are left untouched. A
        // running download is cancelled before anything else so the download service stops writing
        // into the directory about to be removed.
        if (TextUtils.isEmpty(product.issueDirectory)) {
            return
        }
        val fileIssue = File(product.issueDirectory)
        if (fileIssue.exists()) {
            if (product.state == ProductInfo.STATE_DOWNLOADING || product.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                cancelDownload(product)
            }
            // A downloaded issue stays in the list and becomes downloadable again, except a
            // preview that is enabled, interactive, unentitled and has a positive preview index,
            // which keeps its state. An imported issue has no remote copy, so it is dropped from
            // the list instead.
            if (!product.isImported) {
                if (mFulfillmentBinder!!.service.mAppConfig != null) {
                    if (!mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled || !product.interactablePreviewEnable || product.isEntitled || product.verticalPreviewToIndex <= 0) {
                        product.state = ProductInfo.STATE_READY_TO_DOWNLOAD
                    }
                } else {
                    product.state = ProductInfo.STATE_READY_TO_DOWNLOAD
                }
            } else {
                productList!!.remove(product)
            }
            // The files are deleted on a separate thread, so the directory can still exist for a
            // short time after this method returns.
            object : Thread() {
                override fun run() {
                    FileUtils.deleteQuietly(fileIssue)
                }
            }.start()

            // As in disableIssues, the favorite keyed by this directory path is marked
            // unavailable, not removed.
            val msg = Message.obtain()
            msg.what = FavoritesService.MSG_SET_AVAILABLE
            val msgBundle = Bundle()
            msgBundle.putString(FavoritesService.ISSUE_ID_KEY, fileIssue.absolutePath)
            msgBundle.putBoolean(FavoritesService.IS_AVAILABLE_KEY, false)
            msg.data = msgBundle

            try {
                mFavoritesService!!.send(msg)
            } catch (exception: RemoteException) {
                // Nothing to do here for now.
            }

            productList!!.updateFilter()
            // Saved preview product settings are cleared when they refer to the product just
            // deleted.
            val sharedpreferences = PreviewProductSharedPreferences(mContext)
            if (java.lang.Long.valueOf(sharedpreferences.productId).equals(0) == false) {
                if (sharedpreferences.productId == product.id) {
                    sharedpreferences.clearProductPrefs()
                }
            }
        }
    }

    /**
     * Gets a progress listener for an issue download.
     *
     */
    private inner class DownloadListener(private val productId: Long) : MIBDownloadService.IssueDownloadListener {

        /**
         * When a re-download wrote into "<issueDirectory>_temp" and that folder holds issue.xml,
         * index.html or grid.json, or the content is pdf or video, the live directory is deleted
         * and the temp folder renamed over it. Either way the product becomes READY, its mib id is
         * saved, completion is posted to the fulfillment service and analytics recorded. Every
         * callback looks the product up again by id as type 0, so a product no longer in the list
         * is ignored.
         */
        override fun onComplete(issueUrl: String) {
            LogUtils.d(LOG_TAG, "Issue download complete for " + productId)
            val info = productList!!.getProductItem(productId, 0)
            if (info != null) {
                // Replace the issue directory with the downloaded temp directory.

                val tempIssuePath = File("" + info.issueDirectory + "_temp")

                if (tempIssuePath.exists()) {
                        val tempIssueXmlPath = File(tempIssuePath.path + File.separator + "issue.xml")
                        val tempIssueIndexPath = File(tempIssuePath.path + File.separator + "index.html")
                        val tempIssueGridPath = File(tempIssuePath.path + File.separator + "grid.json")
                        var isPdfOrVideoVertical = false
                        // For pdf or video content the temp directory's existence alone counts,
                        // and it was already checked above, so such downloads are always swapped
                        // in.
                        if (info.contentType != null && (info.contentType!!.equals("pdf", ignoreCase = false) || info.contentType!!.equals("video", ignoreCase = false))) {
                            val pdfOrVideoPath = File(tempIssuePath.path)
                            isPdfOrVideoVertical = pdfOrVideoPath.exists()
                        }
                    if (tempIssueXmlPath.exists() || tempIssueIndexPath.exists() || tempIssueGridPath.exists() || isPdfOrVideoVertical) {
                        val issuePath = File(info.issueDirectory)
                        // deleteQuietly returns false on failure; forceDelete is tried next so the
                        // rename below does not meet a leftover directory, and its exception is
                        // only printed.
                        if (!FileUtils.deleteQuietly(issuePath)) {
                            try {
                                FileUtils.forceDelete(issuePath)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                        // The rename result is not checked; tempIssueDirectory is cleared to mark
                        // that no temp copy is pending.
                        tempIssuePath.renameTo(File(info.issueDirectory))
                        info.tempIssueDirectory = null
                    }
                }
                info.state = ProductInfo.STATE_READY
                productList!!.updateFilter()
                mFulfillmentBinder!!.service.saveMibId(productId.toString(), info.mibId.toString())
                mFulfillmentBinder!!.service.postDownloadComplete(info.id, info.mibId)
                analyticsPush(info, true, false, false)
            }
        }

        override fun onExtractionStarted(issueUrl: String) {
            // Decompression is shown by switching the state and notifying the list directly,
            // without re-running the filter.
            val info = productList!!.getProductItem(productId, 0)
            if (info != null) {
                info.state = ProductInfo.STATE_DECOMPRESSING
                productList!!.notifyDataSetChanged()
            }
        }

        override fun onFailed(issueUrl: String, error: Int) {
            // Error 7 ends handling with no log, state change or analytics. Error 11 also shows
            // the insufficient-space message, posted to the main looper so the toast is created on
            // the main thread.
            if (error == 7) {
                return
            }
            LogUtils.w(LOG_TAG, "Download failed for " + productId + " reason: " + error)
            val info = productList!!.getProductItem(productId, 0)
            if (error == 11) {
                // Not enough storage space for the download.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        Toast.makeText(mContext, R.string.download_error_insufficient_space, Toast.LENGTH_LONG).show()
                    }
                })
            }
            if (info != null) {
                // If a previous version of the issue is still on disk, return the state to ready.
                // Else it requires a new download.
                val tempIssueDir = File(info.issueDirectory + "_temp")
                val issueDir = File(info.issueDirectory)
                // When both the temp and live directories exist, an earlier copy is still
                // readable, so the state goes back to ready. All three checks look in the live
                // directory.
                if (tempIssueDir.exists() && issueDir.exists()) {
                    val directoryIssueXmlPath = File(issueDir.path + File.separator + "issue.xml")
                    val directoryIssueIndexPath = File(issueDir.path + File.separator + "index.html")
                    val directoryIssueGridPath = File(issueDir.path + File.separator + "grid.json")
                    if (directoryIssueXmlPath.exists() || directoryIssueIndexPath.exists() || directoryIssueGridPath.exists()) {
                        info.state = ProductInfo.STATE_READY

                    }
                } else if (mFulfillmentBinder!!.service.mAppConfig != null) {
                    // With no earlier copy to fall back on, error 6 leaves an unentitled
                    // interactive preview READY and every other product READY_TO_DOWNLOAD, while
                    // any other error marks the download failed. For example, an entitled product
                    // with error 6 becomes READY_TO_DOWNLOAD, and with error 3 it becomes
                    // STATE_DOWNLOAD_FAILED.
                    if (mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled && info.interactablePreviewEnable && !info.isEntitled && info.verticalPreviewToIndex > 0) {
                        info.state = if (error == 6)
                            ProductInfo.STATE_READY
                        else
                            ProductInfo.STATE_DOWNLOAD_FAILED

                    } else
                        info.state = if (error == 6)
                            ProductInfo.STATE_READY_TO_DOWNLOAD
                        else
                            ProductInfo.STATE_DOWNLOAD_FAILED
                } else {
                    info.state = if (error == 6)
                        ProductInfo.STATE_READY_TO_DOWNLOAD
                    else
                        ProductInfo.STATE_DOWNLOAD_FAILED
                }
                // Failure analytics are recorded whenever the product is found, including for
                // errors 6 and 11.
                analyticsPush(info, false, true, false)
            }
        }

        override fun onMetadataDownloadComplete(issueUrl: String) {
            LogUtils.d(LOG_TAG, "Metadata download complete for $productId")
            val info = productList!!.getProductItem(productId, 0)
            if (info != null) {
                // Metadata being present is enough to open the issue while the rest is still
                // downloading.
                info.state = ProductInfo.STATE_DOWNLOADING_READY_TO_READ
            }
        }

        override fun onProgress(issueUrl: String, currentBytes: Long, maxBytes: Long) {
            val info = productList!!.getProductItem(productId, 0)
            if (info != null) {
                // The current state is passed along unchanged; currentBytes and maxBytes are
                // handed over as the service reports them.
                info.setDownloadProgress(currentBytes, maxBytes, info.state)
            }
        }
    }

    /**
     * Returns all ids of unread items.
     *
     * @return Non-null list of ids can be be empty.
     */
    fun getAllUnreadIssueIds(): List<Long> {
        // Every key in the read-state preferences is parsed as a Long, so one non-numeric key
        // makes the whole call throw NumberFormatException. An empty preferences file gives an
        // empty list.
        val settings = mContext!!.getSharedPreferences(BaseIssueGridViewAdapter.ISSUE_READ_STATE, 0)
        val keys = settings.all.keys
        val issueIds = ArrayList<Long>(keys.size)
        for (key in keys) {
            issueIds.add(java.lang.Long.valueOf(key))
        }
        return issueIds
    }

    /**
     * The activity used to show dialogs.
     */
    var activity: FragmentActivity?
        get() = mActivity
        set(activity) {
            // Used by restorePurchases and dismissRestoreSubscriptionDialog to reach the UI thread
            // and the fragment manager; setEmptyListMessage sets the same field.
            mActivity = activity
        }

    /**
     * Returns featured content product info.
     *
     * @return Featured content.
     */
    val featuredContent: ProductInfo?
        get() {
            // Null without a bound fulfillment service, without a library, or when the library has
            // no featured content; otherwise the product is looked up by the library's featured id
            // and its type string.
            if (mFulfillmentBinder == null) {
                return null
            }

            val library = mFulfillmentBinder!!.service.mLibrary

            return if (library != null && library.hasFeaturedContent()) productList!!.getProductItem(library.featuredContentId, ProductInfo.getTypeFromString(library.featuredContentType)) else null

        }

    fun filterProducts(constraint: CharSequence?) {
        // The filter runs on the full product list; a null constraint is passed through unchanged.
        productList.getFilter().filter(constraint)
    }

    /**
     * Issue Service connection callback for available issue requests.
     */
    private inner class IssueRequestCallback {
        fun onResult(issues: List<AvailableIssue>?) {
            // Available issues from the service are merged into productList. A product already
            // present under the issue's id as API type gets its download URL and user status, and
            // its publication date unless it was imported. Otherwise a product found by directory
            // is reused, but a missing one or one still decompressing is replaced by a new
            // ProductInfo built from the issue. Read state is set in every case and the filter
            // re-run once at the end.
            if (!isInitialized) {
                return
            }

            if (issues == null) {
                return
            }

            for (issue in issues) {
                var product = productList.getProductItem(issue.productId, IssueType.API)
                if (product != null) {
                    product.setDownloadURL(issue.downloadURL)
                    if (!product.isImported) {
                        product.publicationDate = issue.publicationDate
                    }
                    product.userStatus = issue.userStatus
                } else {
                    // issueDirectory must be non-null; an empty string skips the directory lookup
                    // and leads straight to a new product.
                    if (issue.issueDirectory!!.length > 0) {
                        product = productList.getProductItem(issue.issueDirectory)
                    }
                    if (product == null) {
                        product = ProductInfo(mContext, issue, IssueType.API)
                    } else if (product.state == ProductInfo.STATE_DECOMPRESSING) {
                        product = ProductInfo(mContext, issue, IssueType.API)
                    }
                    productList.put(product)
                }

                product!!.setIssueRead(issue.read)
            }

            productList.updateFilter()
        }
    }

    /**
     * Class to handle messages coming from favorite service.
     *
     */
    class IncomingHandler(manager: IssueManager) : Handler() {
        /**
         * The handler lives as long as mMessenger, so the manager is held weakly and messages
         * arriving after it is gone are dropped.
         */
        var managerRef: WeakReference<IssueManager>

        init {
            this.managerRef = WeakReference(manager)
        }

        override fun handleMessage(msg: Message) {
            val manager = managerRef.get() ?: return

            // Messages are only acted on while the fulfillment service exists, since its storage
            // path is read with !!.
            val storagePath = FulfillmentService.getService()!!.storagePath
            val bundle = msg.data
            val id = bundle.getString(FavoritesService.ISSUE_ID_KEY)
            val verticalId = bundle.getString(FavoritesService.VERTICAL_ID_KEY)
            // Currently only support favorites on products; the store's star names no vertical as "null".
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(storagePath)
                    && (verticalId == null || verticalId == "null")) {
                try {
                    // Favorite ids are the storage path followed by the product id, so removing
                    // the path leaves the id; a storage path of "/s/" and id "/s/42" give 42. A
                    // remainder that is not a whole int throws NumberFormatException, which is
                    // only logged.
                    val issueId = Integer.parseInt(id!!.replace(storagePath!!, ""))
                    val product = manager.productList!!.getProductItem(issueId.toLong(), 0)

                    // Only add and remove messages change the product; the lookup is by id as type
                    // 0, and any other message kind is ignored.
                    when (msg.what) {
                        FavoritesService.MSG_ADD_FAVORITE -> product!!.setFavorite(true)
                        FavoritesService.MSG_REMOVE_FAVORITE -> product!!.setFavorite(false)
                        else -> {
                        }
                    }
                } catch (exception: NumberFormatException) {
                    LogUtils.w(LOG_TAG, "Unable to get issue id from favorite id")
                }
            }
        }


    }

    /**
     * On Event Main Thread
     * Purchase Product Event
     **/
    fun onEventMainThread(event: PurchaseProductEvent) {
        // Events without a product are ignored.
        if (event.mProduct == null) {
            return
        }
        // The purchase goes through StoreManager. In the callback, analytics are recorded only for
        // type 0 and type 1 products, then ProductPurchasedEvent is always posted, which this
        // manager itself handles in the next method.
        StoreManager.instance!!.purchase(event.mProduct!!, object : StoreManager.OnPurchaseIssueListener {
            override fun onPurchaseComplete(result: Int, product: ProductInfo) {
                LogUtils.d(LOG_TAG, "onPurchaseComplete: $result sku: ${product.productIdentifier}")
                // Analytics
                val issuePurchaseEvent = IssueEvents()
                val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

                // For Issue
                if (product.type == 0) {

                    // StoreManager hands over its RESULT_ codes (billing codes 0 and 6 become
                    // RESULT_SUCCESSFUL and RESULT_ALREADY_OWNED, 1 and 3 RESULT_ERROR and
                    // RESULT_VERIFICATION_FAILED): success and already owned count as a completed
                    // purchase, error and failed verification as a failed one; other codes
                    // record no analytics but are still posted.
                    if (result == StoreManager.RESULT_SUCCESSFUL || result == StoreManager.RESULT_ALREADY_OWNED) {
                        // Paid issue purchase complete
                        issuePurchaseEvent.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue purchase complete"))
                        issuePurchaseEvent.setPrice(product.price)
                        issuePurchaseEvent.setCurrency(product.currencyCode)
                        issuePurchaseEvent.setProduct_id(product.id.toString())
                        if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                            issuePurchaseEvent.setAnalytics_type("subscription")
                        } else {
                            issuePurchaseEvent.setAnalytics_type("issue")
                        }
                        PushEventInDB.getInstance().insertInDB(mContext, issuePurchaseEvent)
                    } else if (result == StoreManager.RESULT_ERROR || result == StoreManager.RESULT_VERIFICATION_FAILED) {
                        // Paid issue purchase fail
                        issuePurchaseEvent.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue purchase fail"))
                        issuePurchaseEvent.setPrice(product.price)
                        issuePurchaseEvent.setCurrency(product.currencyCode)
                        issuePurchaseEvent.setProduct_id(product.id.toString())
                        if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                            issuePurchaseEvent.setAnalytics_type("subscription")
                        } else {
                            issuePurchaseEvent.setAnalytics_type("issue")
                        }
                        PushEventInDB.getInstance().insertInDB(mContext, issuePurchaseEvent)
                    }
                } else if (product.type == 1) {
                    // For the Subscriptions

                    if (result == StoreManager.RESULT_SUCCESSFUL || result == StoreManager.RESULT_ALREADY_OWNED) {
                        // Subscription purchase complete
                        issuePurchaseEvent.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription purchase complete"))
                        issuePurchaseEvent.setPrice(product.price)
                        issuePurchaseEvent.setCurrency(product.currencyCode)
                        issuePurchaseEvent.setProduct_id(product.id.toString())
                        if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                            issuePurchaseEvent.setAnalytics_type("subscription")
                        } else {
                            issuePurchaseEvent.setAnalytics_type("issue")
                        }
                        PushEventInDB.getInstance().insertInDB(mContext, issuePurchaseEvent)
                    } else if (result == StoreManager.RESULT_ERROR || result == StoreManager.RESULT_VERIFICATION_FAILED) {
                        // Subscription purchase fail
                        issuePurchaseEvent.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription purchase fail"))
                        issuePurchaseEvent.setPrice(product.price)
                        issuePurchaseEvent.setCurrency(product.currencyCode)
                        issuePurchaseEvent.setProduct_id(product.id.toString())
                        if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                            issuePurchaseEvent.setAnalytics_type("subscription")
                        } else {
                            issuePurchaseEvent.setAnalytics_type("issue")
                        }
                        PushEventInDB.getInstance().insertInDB(mContext, issuePurchaseEvent)
                    }
                }

                EventBus.getDefault().post(ProductPurchasedEvent(result, product))

                // After a failed verification the store's purchases are loaded again, with the
                // restore flag off.
                if (result == StoreManager.RESULT_VERIFICATION_FAILED) {
                    StoreManager.instance!!.updatePurchases(false)
                }
            }
        })
    }

    /**
     * Refreshes the library after a successful purchase and clears downloaded previews
     * that the purchase replaces.
     */
    fun onEventMainThread(event: ProductPurchasedEvent) {
        if (event.mProduct == null) {
            return
        }
        // Only RESULT_SUCCESSFUL continues; RESULT_ALREADY_OWNED, although counted as a completed
        // purchase in analytics, does nothing here.
        if (event.mResult != StoreManager.RESULT_SUCCESSFUL) {
            return
        }
        // For a subscription, every unentitled interactive preview that is on disk is reset and
        // deleted so full copies can be fetched later, then the library is requested again without
        // cache, by role when OAuth supplies one.
        if (event.mProduct!!.type == 1) {
            for (info in productList) {
                if (mFulfillmentBinder!!.service.mAppConfig != null) {
                    if (mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled && info.interactablePreviewEnable && !info.isEntitled
                            && info.verticalPreviewToIndex > 0 && File(info.issueDirectory).exists()) {
                        info.state = ProductInfo.STATE_READY_TO_DOWNLOAD
                        deleteIssue(info)
                    }
                }
            }
            if (mContext != null) {
                if (mContext!!.getResources().getBoolean(R.bool.app_enable_oauth) && ManageOAuth.getInstance(mContext).oAuthUserRole() != null) {
                    mFulfillmentBinder!!.service.requestLibraryRole(mRequestLibraryListener, ManageOAuth.getInstance(mContext).oAuthUserRole())
                } else {
                    mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, false)
                }
            } else {
                mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, false)
            }
        }
        // For a single issue, the list's copy is marked entitled. When previews are enabled, an
        // interactive preview with a positive index is deleted if it is on disk, or else made
        // downloadable. The product must be in the list once preview_enabled is true, because of
        // the !! on it.
        if (event.mProduct!!.type == 0) {
            val product = productList.getProductItem(event.mProduct!!.id, event.mProduct!!.type)
            if (product != null) {
                product.isEntitled = true
            }
            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                if (mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled) {
                    if (product!!.interactablePreviewEnable && product.isEntitled && product.verticalPreviewToIndex > 0) {
                        if (File(product.issueDirectory).exists()) {
                            deleteIssue(product)
                        } else {
                            product.state = ProductInfo.STATE_READY_TO_DOWNLOAD
                        }
                    }
                }
            }
        }
    }

    fun setEmptyListMessage(activity: FragmentActivity?, textView: TextView?) {
        // Both are stored only; the text view itself is not changed here, and visibility is
        // tracked separately by mTextViewVisibility.
        mActivity = activity
        mTextView = textView
    }


    /**
     * property indicating that visibility of the text message for empty product list.
     *
     */
    private var mTextViewVisibility: Boolean = false
    internal var mActivity: FragmentActivity? = null
    internal var mTextView: TextView? = null

    /**
     * Binds to the download service.
     *
     */
    fun onStart() {
        // Must come before onStop, and mContext must already be set by init(Context); the
        // connection fills mDownloadService once the service is up.
        mContext!!.bindService(Intent(mContext, MIBDownloadService::class.java), mDownloadServiceConnection,
                Context.BIND_AUTO_CREATE)
    }

    /**
     * Unbinds from the download service.
     */
    fun onStop() {
        // Must follow onStart: unbinding a connection that is not bound makes Android throw
        // IllegalArgumentException.
        mContext!!.unbindService(mDownloadServiceConnection)
    }

    /**
     * Shows the restore dialog and updates the purchases from the store.
     */
    fun restorePurchases() {
        // Nothing happens until the store manager is initialized. The restore dialog is created on
        // the UI thread only if one is not already showing, and it is dismissed later by
        // dismissRestoreSubscriptionDialog from the active-subscription checks.
        if (StoreManager.instance!!.isInitialized) {
            if (activity != null) {
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (!RestoreSubscriptionDialog.checkDialogExists(activity?.getSupportFragmentManager())) {
                            val dialog = RestoreSubscriptionDialog()
                            dialog.show(activity!!.getSupportFragmentManager(), "RestoreSubscriptionDialog")
                        }
                    }
                })
            }
            StoreManager.instance!!.updatePurchases(true)
        }
    }

    /**
     * Returns a collection of all subscription tiers.
     *
     * @return Collection of subscriptions.
     */
    val subscriptionProducts: List<ProductInfo>
        get() {
        // Type 1 products are the subscription tiers; a new list is built on each read, in
        // productList's iteration order.
        val subscriptions = ArrayList<ProductInfo>()
        for (info in productList!!) {
            if (info.type == 1) {
                subscriptions.add(info)
            }
        }
        return subscriptions
    }


    val isEmptyListMessageVisible: Boolean
        get() {
        // Reports the last value passed to setEmptyListMessageVisibility, false by default.
        return mTextViewVisibility
    }

    /**
     * Sets the visibility flag of the empty list message.
     *
     */
    fun setEmptyListMessageVisibility(visibility: Boolean) {
        this.mTextViewVisibility = visibility
    }

    fun onEvent(event: RemoveBadgeEvent) {
        // The product's badge is switched off and BADGE_COUNT lowered by one, never below zero,
        // with both changes written in one apply. For example, a count of 2 becomes 1, while 0
        // stays 0.
        val badgePreference = mContext!!.getSharedPreferences(BADGE_NEW, 0)
        val editor = badgePreference.edit()
        editor.putBoolean(event.product!!.id.toString(), false)

        var count = badgePreference.getInt(BADGE_COUNT, 0)
        if (count > 0) {
            count -= 1
            editor.putInt(BADGE_COUNT, count)
        }

        editor.apply()
    }

    /**
     * Updates the product state from the decompression progress of an issue.
     */
    fun onEvent(event: DecompressEvent) {
        // The issue id is taken from the file name: for a path "/s/1234-2.mib", the part after the
        // last separator with its last four characters cut gives "1234-2", and cutting at the last
        // dash leaves "1234", so id 1234.
        val mibPath: String = event.mMIBPath
        val startIndex = event.mMIBPath.lastIndexOf(File.separator) + 1
        val endIndex = event.mMIBPath.length - 4
        var issueKey = mibPath.substring(startIndex, endIndex)
        val dashIndex = issueKey.lastIndexOf("-")
        if (dashIndex != -1) {
            issueKey = issueKey.substring(0, dashIndex)
        }
        // A key that does not parse as a number ends handling silently, except for a finished
        // import wizard event, which builds its product from the decompress path below.
        val issueId: Long? = try {
            java.lang.Long.valueOf(issueKey)
        } catch (e: NumberFormatException) {
            if (event.isStarted || !event.isDone || event.javaClass != ImportWizardDecompressEvent::class.java) {
                return
            }
            null
        }
        // The product is looked up as type 0, and it must be present for start and progress
        // events, since both dereference it with !!.
        var product = if (issueId != null) productList.getProductItem(issueId, 0) else null
        // A start event records progress and points the product at the directory being
        // decompressed, then stops.
        if (event.isStarted) {
            product!!.state = ProductInfo.STATE_DECOMPRESSING
            product.setDecompressProgress(event.mProgress, event.mNumOfEntries)
            product.issueDirectory = event.mDecompressPath
            return
        }
        if (event.isDone) {
            // On completion a plain DecompressEvent whose key is not all digits is ignored. A
            // finished import-wizard event instead creates a new product from the decompressed
            // directory and adds it to the list, and the event result chooses READY or
            // DOWNLOAD_FAILED.
            if (!TextUtils.isDigitsOnly(issueKey) && event.javaClass == DecompressEvent::class.java) {
                return
            }
            if (event.javaClass == ImportWizardDecompressEvent::class.java) {
                product = ProductInfo(File(event.mDecompressPath), mContext!!)
                productList.put(product)
            }
            product!!.state = if (event.result) ProductInfo.STATE_READY else ProductInfo.STATE_DOWNLOAD_FAILED
            productList.updateFilter()
            return
        }
        // Any other event is a progress update for an existing product.
        product!!.setDecompressProgress(event.mProgress, event.mNumOfEntries)
    }

    /**
     * Marks a newly loaded issue as read by removing it from the unread list.
     */
    fun onEvent(event: LoadNewMIBEvent) {
        val mibPath = event.mMIBPath!!
        // The key is everything after the last separator; for "/s/42" it is "42", matching the
        // keys written by addToUnreadList.
        val issueKey = mibPath.substring(event.mMIBPath!!.lastIndexOf(File.separator) + 1)
        val editor = mContext!!.getSharedPreferences(BaseIssueGridViewAdapter.ISSUE_READ_STATE, 0).edit()
        editor.remove(issueKey)
        editor.apply()
    }

    /**
     * Shows the preview of the last opened issue.
     */
    fun onEventMainThread(event: ShowPreviewIssueEvent) {
        // Only events with showPreview equal to 1 act. The last opened issue path, stored under
        // ISSUE_KEY, is matched to a product by path; if one is found, the issues title is
        // selected and a preview focused on that product is shown in the event fragment's child
        // fragment manager.
        if (event.showPreview == 1) {
            val issuePath = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, 0)
                    .getString(ContentFragment.ISSUE_KEY, null)
            if (issuePath != null) {
                val product = productList.getProductItem(issuePath)
                if (product != null) {
                    EventBus.getDefault().post(SwitchFragmentEvent(mContext!!.getResources().getString(R.string.issues_title)))
                    val previewFragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED,
                            product.id, product.type)
                    previewFragment?.show(event.fragment.childFragmentManager, "preview")
                }
            }
        }
    }

    /**
     * Starts the download for a product.
     *
     * @param id Id of the product.
     */
    fun startDownload(id: Long) {
        // Ids of zero or less are ignored. Every product with this id is started, whatever its
        // type.
        if (id <= 0) {
            return
        }
        for (product in productList!!) {
            if (product.id == id) {
                startDownload(product)
            }
        }
    }

    /**
     * Starts the download of an issue into the storage directory.
     */
    fun startDownload(product: ProductInfo) {
        // Does nothing before init(Context) or for imported issues. The URL is the content URL
        // with "?session_token=" plus the token appended when a session exists, and the target
        // directory is the storage path plus the product id; with "/s/" and id 42 it is "/s/42",
        // the numeric directory name that localProducts parses back into an id.
        if (isInitialized && !product.isImported) {
            mNotifier!!.addProductData(product)
            val contentUrl = product.contentUrl
            val sessionQuery = if (mFulfillmentBinder!!.service.sessionToken != null)
                "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
            else
                ""
            val downloadUrl = contentUrl + sessionQuery
            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                mDownloadService!!.downloadIssue(downloadUrl, mFulfillmentBinder!!.service.userAgent,
                        mFulfillmentBinder!!.service.storagePath + product.id, getListener(product), product.contentType,
                        mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable,
                        product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)
            } else {
                mDownloadService!!.downloadIssue(downloadUrl, mFulfillmentBinder!!.service.userAgent,
                        mFulfillmentBinder!!.service.storagePath + product.id, getListener(product), product.contentType,
                        false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex,
                        product.readMibBackwards)
            }
            // The state is set after the download is queued, and start analytics are recorded.
            product.state = ProductInfo.STATE_DOWNLOADING
            analyticsPush(product, false, false, true)
        }
    }

    /**
     * Starts the download of an issue into the storage directory with the given listener.
     */
    fun startDownload(product: ProductInfo, listener: MIBDownloadService.IssueDownloadListener) {
        // Works like the other overload, except that the caller's listener is handed to the
        // download service in place of the cached DownloadListener from getListener.
        if (isInitialized && !product.isImported) {
            mNotifier!!.addProductData(product)
            val contentUrl = product.contentUrl
            val sessionQuery = if (mFulfillmentBinder!!.service.sessionToken != null)
                "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
            else
                ""
            val downloadUrl = contentUrl + sessionQuery
            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                mDownloadService!!.downloadIssue(downloadUrl, mFulfillmentBinder!!.service.userAgent,
                        mFulfillmentBinder!!.service.storagePath + product.id, listener, product.contentType,
                        mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable,
                        product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)
            } else {
                mDownloadService!!.downloadIssue(downloadUrl, mFulfillmentBinder!!.service.userAgent,
                        mFulfillmentBinder!!.service.storagePath + product.id, listener, product.contentType,
                        false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex,
                        product.readMibBackwards)
            }
            product.state = ProductInfo.STATE_DOWNLOADING
            analyticsPush(product, false, false, true)
        }
    }

    /**
     * Downloads an issue again into a temp directory next to the current one.
     */
    fun reDownload(product: ProductInfo) {
        // Does nothing before init(Context) or for imported issues. A fresh, empty "<name>_temp"
        // directory is made under the storage path, recreated if one is already there, and the
        // download goes into it while the live copy stays readable. DownloadListener.onComplete
        // swaps it in by appending "_temp" to issueDirectory, which names the same folder when the
        // issue directory sits directly under the storage path.
        if (isInitialized && !product.isImported) {
            val issueDirectory = product.issueDirectory
            val issueFile = File(issueDirectory)
            val storagePath = mFulfillmentBinder!!.service.storagePath
            val tempDirectory = File(storagePath, issueFile.name + "_temp")
            if (!tempDirectory.exists()) {
                tempDirectory.mkdirs()
            } else {
                FileUtils.deleteQuietly(tempDirectory)
                tempDirectory.mkdirs()
            }
            product.tempIssueDirectory = product.issueDirectory
            product.tempIssueDirectory = tempDirectory.path
            mNotifier!!.addProductData(product)
            val contentUrl = product.contentUrl
            val sessionQuery = if (mFulfillmentBinder!!.service.sessionToken != null)
                "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
            else
                ""
            val downloadUrl = contentUrl + sessionQuery
            // All queued tasks in the download service are cleared before this download is queued.
            mDownloadService!!.clearTasks()
            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                mDownloadService!!.downloadIssue(downloadUrl, mFulfillmentBinder!!.service.userAgent,
                        product.tempIssueDirectory!!, getListener(product), product.contentType,
                        mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable,
                        product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)
            } else {
                mDownloadService!!.downloadIssue(downloadUrl, mFulfillmentBinder!!.service.userAgent,
                        product.tempIssueDirectory!!, getListener(product), product.contentType, false,
                        product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex,
                        product.readMibBackwards)
            }
            // Unlike startDownload, no start analytics are recorded here.
            product.state = ProductInfo.STATE_DOWNLOADING
        }
    }

    /**
     * Downloads an issue again into a temp directory next to the current one with the given listener.
     */
    fun reDownload(product: ProductInfo, listener: MIBDownloadService.IssueDownloadListener) {
        // Same as the other reDownload, except that the caller's listener is passed to the
        // download service in place of the cached DownloadListener.
        if (isInitialized && !product.isImported) {
            val issueDirectory = product.issueDirectory
            val issueFile = File(issueDirectory)
            val storagePath = mFulfillmentBinder!!.service.storagePath
            val tempDirectory = File(storagePath, issueFile.name + "_temp")
            if (!tempDirectory.exists()) {
                tempDirectory.mkdirs()
            } else {
                FileUtils.deleteQuietly(tempDirectory)
                tempDirectory.mkdirs()
            }
            product.tempIssueDirectory = product.issueDirectory
            product.tempIssueDirectory = tempDirectory.path
            mNotifier!!.addProductData(product)
            val contentUrl = product.contentUrl
            val sessionQuery = if (mFulfillmentBinder!!.service.sessionToken != null)
                "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
            else
                ""
            val downloadUrl = contentUrl + sessionQuery
            mDownloadService!!.clearTasks()
            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                mDownloadService!!.downloadIssue(downloadUrl, mFulfillmentBinder!!.service.userAgent,
                        product.tempIssueDirectory!!, listener, product.contentType,
                        mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable,
                        product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)
            } else {
                mDownloadService!!.downloadIssue(downloadUrl, mFulfillmentBinder!!.service.userAgent,
                        product.tempIssueDirectory!!, listener, product.contentType, false,
                        product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex,
                        product.readMibBackwards)
            }
            product.state = ProductInfo.STATE_DOWNLOADING
        }
    }

    /**
     * Cancels the download of a product and resets its state.
     */
    fun cancelDownload(productInfo: ProductInfo?) {
        // A null product is ignored. When a "_temp" folder exists, a re-download is being
        // cancelled and the earlier copy stays, so the state becomes READY. Otherwise the partial
        // directory is deleted and the product goes back to READY_TO_DOWNLOAD, except an
        // unentitled interactive preview, which is set READY.
        if (productInfo != null) {
            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                if (mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled && productInfo.interactablePreviewEnable
                        && !productInfo.isEntitled && productInfo.verticalPreviewToIndex > 0) {
                    if (File(productInfo.issueDirectory + "_temp").exists()) {
                        mDownloadService!!.cancelIssueDownload(productInfo.contentUrl!!)
                        productInfo.state = ProductInfo.STATE_READY
                    } else {
                        mDownloadService!!.cancelIssueDownload(productInfo.contentUrl!!)
                        FileUtils.deleteQuietly(File(productInfo.issueDirectory))
                        productInfo.state = ProductInfo.STATE_READY
                    }
                } else if (File(productInfo.issueDirectory + "_temp").exists()) {
                    mDownloadService!!.cancelIssueDownload(productInfo.contentUrl!!)
                    productInfo.state = ProductInfo.STATE_READY
                } else {
                    mDownloadService!!.cancelIssueDownload(productInfo.contentUrl!!)
                    FileUtils.deleteQuietly(File(productInfo.issueDirectory))
                    productInfo.state = ProductInfo.STATE_READY_TO_DOWNLOAD
                }
            } else if (File(productInfo.issueDirectory + "_temp").exists()) {
                mDownloadService!!.cancelIssueDownload(productInfo.contentUrl!!)
                productInfo.state = ProductInfo.STATE_READY
            } else {
                mDownloadService!!.cancelIssueDownload(productInfo.contentUrl!!)
                FileUtils.deleteQuietly(File(productInfo.issueDirectory))
                productInfo.state = ProductInfo.STATE_READY_TO_DOWNLOAD
            }
        }
    }

    /**
     * Updates the badge count for the number of new issues. This will always set old issues to have no badge.
     *
     * @param library
     */
    internal fun updateBadges(library: Library) {
        // Issues marked false are skipped. Unseen issues default to true and are kept badged until
        // the limit is reached, after which they are set false; on the very first start the limit
        // is 1, later it is MAX_NUM_NEW_BADGES. For example, on first start with issues 10, 11 and
        // 12, only 10 stays badged and the count is 1; later, with 10 still true, 11 and 12 false
        // and a new 13, both 10 and 13 are badged and the count is 2.
        val storedBadges = mContext!!.getSharedPreferences(BADGE_NEW, 0)

        val editor = storedBadges.edit()
        val firstPreference = mContext!!.getSharedPreferences("firstStart", 0)
        val firstStart = firstPreference.getBoolean("firstStart", true)
        var currentIssueCount = 0
        var issueCount = MAX_NUM_NEW_BADGES

        if (firstStart == true) {
            issueCount = 1
            // The first-start flag is written with commit, synchronously, so a second call in the
            // same run already uses the larger limit.
            firstPreference.edit().putBoolean("firstStart", false).commit()
        }

        val availableIssues = library.available_issues
        if (availableIssues != null) {
            for (issueId in availableIssues) {
                if (storedBadges.getBoolean("" + issueId, true)) {
                    if (currentIssueCount < issueCount) {
                        currentIssueCount++
                        editor.putBoolean("" + issueId, true)
                    } else {
                        editor.putBoolean("" + issueId, false)
                    }
                }
            }
        }
        editor.putInt(BADGE_COUNT, currentIssueCount)
        // The count and the badge flags are written together with commit, synchronously, before
        // the method returns.
        editor.commit()
    }

    /**
     * Returns the number of badged items present.
     *
     * @return Valid number of badged items currently shown.
     */
    fun getNumOfBadgedItems(): Int {
        // Counts the true badge flags on the spot instead of reading the stored BADGE_COUNT value,
        // so the result still follows individual flag changes.
        val badgePreference = mContext!!.getSharedPreferences(BADGE_NEW, 0)
        val badges = badgePreference.all
        var count = 0
        if (badges.isEmpty()) {
            return 0
        }
        for (entry in badges.keys) {
            // Only Boolean entries set to true are counted; the Int stored under BADGE_COUNT is
            // skipped.
            if (badges[entry] == true) {
                ++count
            }
        }

        return count
    }

    fun updateFoldersList() {
        // Without a bound fulfillment service nothing is requested; otherwise the filter is re-run
        // straight after sending the request, on the data already held.
        if (mFulfillmentBinder != null) {
            mFulfillmentBinder!!.service.requestFolders(mRequestFolderListener)
            productList!!.updateFilter()
        }
    }

    fun updateProductList(allowCache: Boolean) {
        // Without a bound fulfillment service nothing happens; allowCache is passed to the
        // service's library request unchanged.
        if (mFulfillmentBinder != null) {
            mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, allowCache)
            productList!!.updateFilter()
        }
    }

    fun updateProductListWithRole(role: String?) {
        // Same as updateProductList, but requests the library for the given role.
        if (mFulfillmentBinder != null) {
            mFulfillmentBinder!!.service.requestLibraryRole(mRequestLibraryListener, role)
            productList!!.updateFilter()
        }
    }

    /**
     * Binds the favorite and fulfillment services and starts the download service.
     */
    fun init(c: Context) {
        // A second call is ignored until destroy() runs. isInitialized is set before the service
        // connections arrive, so the binder fields can still be null right after this returns, and
        // init() must wait for the fulfillment connection.
        if (isInitialized) {
            return
        }
        mContext = c
        mContext!!.bindService(Intent(mContext, FavoritesService::class.java), mFavoriteServiceConnection,
                Context.BIND_AUTO_CREATE)
        mContext!!.bindService(Intent(mContext, FulfillmentService::class.java), mFulfillmentServiceConnection,
                Context.BIND_AUTO_CREATE)
        mContext!!.startService(Intent(mContext, MIBDownloadService::class.java))
        isInitialized = true
        mLoginPreferences = LoginPreferences(mContext)
        SubscriptionDetails.init(mContext!!)
    }

    fun destroy() {
        if (!isInitialized) {
            return
        }

        // Remove a reference to this client.
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_CLIENT)
        msg.replyTo = mMessenger
        try {
            mFavoritesService?.send(msg)
        } catch (exception: RemoteException) {
            // Nothing to do here for now.
        }

        mContext!!.unbindService(mFavoriteServiceConnection)
        mContext!!.unbindService(mFulfillmentServiceConnection)
        // Clearing the flag makes any late library, issue or folder replies return early.
        isInitialized = false
        mContext = null
    }

    /**
     * Class guard for initialization.
     */
    var isInitialized = false
        private set

    /**
     * Set by init(Context) and cleared by destroy(); most methods dereference it with !!, so they
     * need to run between the two.
     */
    internal var mContext: Context? = null
    internal var mLoginPreferences: LoginPreferences? = null
    /**
     * Given each product before a download or re-download starts, so it must be set by then.
     */
    internal var mNotifier: WhiteLabelDownloadNotifier? = null
    /**
     * Set and cleared by the download service connection; methods that start, reattach or cancel
     * downloads use it with !!.
     */
    internal var mDownloadService: DownloadBinder? = null
    internal var isFavoriteServiceBound = false
    internal var isFulfillmentServiceBound = false

    internal var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    /**
     * One background thread, so the active-subscription checks run one at a time and off the
     * thread that delivered the reply.
     */
    internal val mExecutor = Executors.newSingleThreadExecutor()

    private val mIssueRequestListener = IssueRequestHandler(this)

    private val mSubscriptionListener = SubscriptionRequestHandler(this)

    private val mActiveSubscriptionsListener: Listeners.SubscriptionRequestListener = object : Listeners.SubscriptionRequestListener {
        override fun onRequestSuccess(resultList: List<ServicePlusSubscription>) {
            // The whole check runs on mExecutor. A lost fulfillment binding, a null list or an
            // empty list only closes the restore dialog.
            mExecutor.execute(object : Runnable {
                override fun run() {
                    if (!isFulfillmentServiceBound) {
                        dismissRestoreSubscriptionDialog()
                        return
                    }
                    if (resultList == null) {
                        dismissRestoreSubscriptionDialog()
                        return
                    }
                    if (resultList.isEmpty()) {
                        dismissRestoreSubscriptionDialog()
                        return
                    }
                    var purchasesChecked = false

                    for (subscription in resultList) {
                        // Each server-side subscription is checked against the store as a type 1
                        // billing product, using the identifier for the current store.
                        val product = BillingProduct(subscription.getProductIdentifier(StoreManager.instance!!.storeIdentifier), 1)
                        try {
                            // Subscriptions the store still reports as owned are kept and not
                            // reported again.
                            if (StoreManager.instance!!.isProductOwned(product)) {
                                continue
                            }

                            // A subscription the store no longer owns is removed on the server; if
                            // that fails it is skipped, and nothing local changes for it.
                            if (!mFulfillmentBinder!!.service.deleteGoogleSubscriptionPurchase(product.sku)) {
                                LogUtils.w(LOG_TAG, "Unable to remove invalid google subscription.")
                                continue
                            }
                            purchasesChecked = true


                            // The sku is also removed from the locally saved owned set, chosen by
                            // billing type, so the local record matches the server.
                            if (mContext != null) {
                                // Additionally update the billing item is owned map
                                val key: String
                                if (product.type == BillingProduct.getBillingTypeFromString(ITEM_TYPE_INAPP)) {
                                    key = OWEND_SKUS_INAPP
                                } else {
                                    key = OWEND_SKUS_SUBS
                                }
                                val preferences = mContext!!.getSharedPreferences(PREFS_FILE, 0)
                                val products: MutableSet<String>? = preferences.getStringSet(key, HashSet<String>())
                                products?.remove(product.sku)
                                preferences.edit().putStringSet(key, products).apply()
                            }
                            // The subscription data is posted for the sku; a store that cannot
                            // answer the ownership check throws UnsupportedOperationException,
                            // which is logged and skips only this subscription.
                            mFulfillmentBinder!!.service.postSubscriptionData(SubscriptionDetails.subsDataRequestBody(SubscriptionDetails.postData(product.sku)), PostSubscriptionDataCallback(product))
                            purchasesChecked = true
                        } catch (e: UnsupportedOperationException) {
                            LogUtils.e(LOG_TAG, "Unable to check if product is owned", e)
                        }

                    }

                    // When any subscription was removed, the library is requested again without
                    // cache, by role when OAuth supplies one, and that reply reaches
                    // mRequestLibraryListener. Otherwise the restore dialog is simply closed.
                    if (purchasesChecked) {
                        if (mContext != null) {
                            if (mContext!!.getResources().getBoolean(R.bool.app_enable_oauth) && ManageOAuth.getInstance(mContext).oAuthUserRole() != null) {
                                mFulfillmentBinder!!.service.requestLibraryRole(mRequestLibraryListener, ManageOAuth.getInstance(mContext).oAuthUserRole())
                            } else {
                                mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, false)
                            }
                        } else {
                            mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, false)
                        }
                    } else {
                        dismissRestoreSubscriptionDialog()
                    }
                }
            })
        }

        override fun onRequestFail() {
            // A failed request also closes the restore dialog, so it never stays open.
            dismissRestoreSubscriptionDialog()
            LogUtils.e(LOG_TAG, "Unable to verify owned subscriptions.")
        }
    }

    fun dismissRestoreSubscriptionDialog() {
        // Without an activity nothing happens; otherwise any restore dialogs are dismissed on the
        // UI thread.
        if (activity != null) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    if (RestoreSubscriptionDialog.checkDialogExists(activity?.getSupportFragmentManager())) {
                        RestoreSubscriptionDialog.dismissAllDialogs(activity?.getSupportFragmentManager())
                    }
                }
            })
        }
    }

    /**
     * Callback for posting subscription data to the server.
     */

    private inner class PostSubscriptionCallback internal constructor(private val mProduct: BillingProduct) : Listeners.SubscriptionRequestListener {
        /**
         * Success needs no action; failure is only logged with the sku.
         */
        override fun onRequestSuccess(list: List<ServicePlusSubscription>) {}

        override fun onRequestFail() {
            LogUtils.e(LOG_TAG, "Unable to post data to server for sub: " + mProduct.sku)
        }
    }

    /**
     * Connection callback for the fulfillment service.
     *
     */
    private inner class FulfillmentConnection(internal var manager: IssueManager) : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            // The binder is cast to the fulfillment binder type; together with the bound flag it
            // is what the library and download methods check.
            mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder
            isFulfillmentServiceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing the binder makes the property getters that check it return null.
            mFulfillmentBinder = null
            isFulfillmentServiceBound = false
        }
    }

    /**
     * Opens up the connection from the download service.
     *
     */
    private inner class DownloadConnection(internal var downloadManager: IssueManager) : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            // The binder is cast to DownloadBinder and kept for starting, tracking and cancelling
            // downloads.
            mDownloadService = service as DownloadBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mDownloadService = null
        }
    }

    /**
     * Connection callback for subscription requests.
     */
    private inner class SubscriptionCallback : Listeners.SubscriptionRequestListener {
        /**
         * Replies are received and ignored.
         */
        override fun onRequestSuccess(list: List<ServicePlusSubscription>) {

        }

        override fun onRequestFail() {

        }
    }

    /**
     * Folder Service connection callback for folder requests.
     */
    private inner class RequestFolderCallback internal constructor(private val mManager: IssueManager?) {

        fun onResult(folders: List<Folders>?, readingorder: List<Long>?) {
            // Replies after destroy(), and null or empty folder lists, leave foldersData as it
            // was.
            if (!isInitialized) {
                return
            }
            if (folders == null) {
                return
            }
            if (folders.isEmpty()) {
                return
            }

            val folderArrayList = ArrayList<Folders>(folders)
            foldersData = folderArrayList
            // The reading order is only written to the log; it is not stored.
            Log.e(LOG_TAG, "" + readingorder)
        }
    }

    /**
     * Returns the products whose issues are downloaded in local storage.
     *
     * @return [ProductInfo] list of locally downloaded issues. Can be null.
     */
    val localProducts: Collection<ProductInfo>?
        get() {
            // For each directory under the storage path, the product is found by numeric directory
            // name as type 0, then by absolute path, and otherwise built from the directory;
            // non-numeric names, such as "_temp" folders, only log a warning. Only fully
            // downloaded issues are kept. With OAuth enabled and a saved user role, the result of
            // ManageOAuth.getLocalIssues is added in place of the product, and a null result
            // leaves it out.
            val directories = localIssueDirectories
            if (directories != null) {
                val numOfProducts = directories.size
                val info = ArrayList<ProductInfo>(numOfProducts)

                for (directory in directories) {

                    var product: ProductInfo? = null
                    try {
                        val productId = java.lang.Long.valueOf(directory.name)
                        product = productList.getProductItem(productId, 0)
                    } catch (exception: NumberFormatException) {
                        LogUtils.w(LOG_TAG, exception.toString())
                    }

                    if (product == null) {
                        product = productList.getProductItem(directory.absolutePath)
                        if (product == null) {
                            if (mContext != null) {
                                product = ProductInfo(directory, mContext!!)
                            } else {
                                product = ProductInfo(directory, WhiteLabelApplication.instance)
                            }
                        }
                    }

                    // Without an app config, and when the preview-aware check fails, the download
                    // check is repeated with preview_enabled false before the issue is left out.
                    if (mFulfillmentBinder!!.service.mAppConfig != null) {
                        if (product.issueDirectory != null && MIBDownloadService.isIssueDownloaded(product.issueDirectory!!, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                            if (mContext != null && mContext!!.getResources().getBoolean(R.bool.app_enable_oauth) && mLoginPreferences?.oauthUserRole != null) {
                                if (ManageOAuth.getInstance(mContext).getLocalIssues(product) != null)
                                    ManageOAuth.getInstance(mContext).getLocalIssues(product)?.let { info.add(it) }
                            } else
                                info.add(product)
                        } else {
                            if (product.issueDirectory != null && MIBDownloadService.isIssueDownloaded(product.issueDirectory!!, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                                if (mContext != null) {
                                    if (mContext!!.getResources().getBoolean(R.bool.app_enable_oauth) && mLoginPreferences?.oauthUserRole != null) {
                                        if (ManageOAuth.getInstance(mContext).getLocalIssues(product) != null)
                                            ManageOAuth.getInstance(mContext).getLocalIssues(product)?.let { info.add(it) }
                                    } else
                                        info.add(product)
                                } else
                                    info.add(product)
                            }
                        }
                    } else {
                        if (product.issueDirectory != null && MIBDownloadService.isIssueDownloaded(product.issueDirectory!!, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                            if (mContext != null) {
                                if (mContext!!.getResources().getBoolean(R.bool.app_enable_oauth) && mLoginPreferences?.oauthUserRole != null) {
                                    if (ManageOAuth.getInstance(mContext).getLocalIssues(product) != null)
                                        ManageOAuth.getInstance(mContext).getLocalIssues(product)?.let { info.add(it) }
                                } else
                                    info.add(product)
                            } else
                                info.add(product)
                        }
                    }
                }
                return info
            }
            return null
        }

    companion object {

        /**
         * File and keys of the owned-sku preferences updated by the active-subscription check.
         */
        const val PREFS_FILE = "owned_items"
        const val OWEND_SKUS_INAPP = "owned_skus_inapp"
        const val OWEND_SKUS_SUBS = "owned_skus_subs"

        /**
         * Billing type strings; ITEM_TYPE_INAPP decides which owned-sku key a product uses.
         */
        const val ITEM_TYPE_INAPP = "inapp"
        const val ITEM_TYPE_SUBS = "subs"

        /**
         * Volatile together with the synchronized second check, so only one instance is ever
         * created and other threads see it fully built.
         */
        @Volatile private var sManager: IssueManager? = null
        internal val LOG_TAG = IssueManager::class.java.simpleName

        /**
         * Returns the manager instance.
         *
         * @return Manager instance.
         */
        val instance: IssueManager?
            @JvmName("instanceValue")
            get() {
                // Built on first access; the private constructor registers with EventBus, so
                // creating the instance also starts event delivery.
                if (sManager == null) {
                    synchronized(IssueManager::class.java) {
                        if (sManager == null) {
                            sManager = IssueManager()
                        }
                    }
                }
                return sManager
            }

        /**
         * Returns the manager instance; the same as [instance].
         */
        @JvmStatic
        fun getInstance(): IssueManager? {
            return instance
        }
        /**
         * BADGE_NEW names the preferences file holding one Boolean per issue id, and BADGE_COUNT
         * the Int key inside the same file.
         */
        val BADGE_NEW = "Badge New"
        val BADGE_COUNT = "Badge Count"
        /**
         * Badge limit after the first start; on the very first start updateBadges allows only one.
         */
        private val MAX_NUM_NEW_BADGES = 5
        /**
         * Shared ordering for the TreeSets in folderAllData.
         */
        private val sProductInfoComparator = ProductInfoComparator()
        // Available Template

        const val TEMPLATE_1 = "template_1"
        const val TEMPLATE_2 = "template_2"
        const val TEMPLATE_3 = "template_3"
        const val TEMPLATE_4 = "template_4"
        const val TEMPLATE_DEFAULT = "default"

    }

}
