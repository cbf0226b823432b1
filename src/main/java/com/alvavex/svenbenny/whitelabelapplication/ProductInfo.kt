/*
 * Models one issue or subscription offered in the store; a ProductInfo is filled from a billing
 * product, a ServicePlus issue or subscription, an issue of the older issue API, a downloaded
 * issue directory on disk, or a Parcel. The download state is an int kept in the SharedPreferences
 * file named by BaseIssueGridViewAdapter.ADAPTER_SETTINGS under the id's decimal string, so the id
 * has to be assigned before getStateFromPrefs or the state setter runs. Changing the state writes
 * those preferences, posts AnalyticsEvent objects on the default EventBus for download start,
 * finish and failure, and then notifies every registered ProductInfoChangedListener. Download and
 * decompress progress reach the same listeners through setDownloadProgress and
 * setDecompressProgress without touching the stored state. writeToParcel and the Parcel
 * constructor must keep the same field order, and preferences, context and listeners do not cross
 * a Parcel.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import android.util.Pair

import androidx.core.content.FileProvider

import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.util.RxUtils
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.nostra13.universalimageloader.core.ImageLoader

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmField

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

import rx.functions.Action1

/**
 * Object to hold details about a purchasable product.
 */
class ProductInfo : Parcelable {
    private var mHandler: Handler? = null
    /***************/
    /** Listeners **/
    /***************/
    private val mListeners = CopyOnWriteArrayList<ProductInfoChangedListener>()
    /**
     * Set to true by the directory constructor when the issue directory holds an export.xml.
     */
    var isImported = false
    var currencyCode: String? = null
    /**
     * Last decompress progress and total handed to setDecompressProgress; they are kept only to
     * forward them to listeners and are not parcelled.
     */
    private var mDecompressProgress = 0
    private var mDecompressTotal = 0
    /**
     * Set only in addInfo(ServicePlusIssue) when no store is configured and the issue carries a
     * Google or an Amazon product identifier; nothing in this class resets it, and while true
     * isFree returns false.
     */
    private var mSubscriptionAPIProduct = false

    /**
     * Nullable, but isFavorite() and writeToParcel unwrap it with !!, so assigning null makes both
     * throw.
     */
    var isFavorite: Boolean? = false
    /**
     * Holds one of the STATE_* constants; write it through the state setter so the value is
     * persisted and listeners are told.
     */
    private var mState = STATE_READY_TO_PURCHASE
    var productType: String? = ""
    /**
     * -1 after the context constructor, 0 for Parcel-built instances or billing products without a
     * micros value, otherwise the parsed micros value.
     */
    var priceMicroUnits = 0L
        private set
    /**
     * -1 means unknown; the issue paths set 0 and the subscription path sets 1, matching
     * getTypeFromString, while addInfo(BillingProduct) copies whatever the billing product
     * reports.
     */
    var type = -1
    var position: Int = 0
    /**
     * -1 when unknown; the state setter stores it under id + DOWNLOAD_MIB_ID when a download
     * starts.
     */
    var mibId = -1
    /**
     * Null when the instance was built with a null context or from a Parcel; reads check for null
     * and the state setter uses ?., so state changes on such an instance are not persisted.
     */
    private var mStatePrefs: SharedPreferences? = null
    /**
     * -1 until a source assigns it; its decimal string is the preferences key for the state.
     */
    var id: Long = -1
    /**
     * Application context from the context constructor; getShareIntent needs it non-null on API 24
     * and later once a cover file exists.
     */
    private var mContext: Context? = null

    var title: String? = null
    var description: String? = null
    var price: String? = null
    var productIdentifier: String? = null
    private var mEntitled = false
    var contentId = 0
    var contentUrl: String? = null
    /**
     * Defaults to "mib"; addInfo(ServicePlusIssue) replaces it only when the issue's content_type
     * is non-null.
     */
    var contentType: String? = "mib"
    var coverUrl: String? = null
    /**
     * Null until addImageUrls, the imageUrls setter or an addInfo runs; both ServicePlus addInfo
     * calls replace it with a fresh list, dropping earlier entries.
     */
    private var mImageUrls: MutableList<String>? = null
    private var mAvailable: Boolean = false
    private var mDisplayInIssuesGrid: Boolean = false
    /**
     * Subscription image sizes as strings; in this class they are only parcelled and printed.
     */
    private var mImageWidth: String? = null
    private var mImageHeight: String? = null

    /**
     * Parsed with DATE_FORMAT_PATTERN for service data and ISSUE_XML_DATE_FORMAT_PATTERN for
     * issue.xml; a failed parse leaves the previous value in place.
     */
    private var mReleaseDate: Date? = null
    /**
     * Absolute path of the issue's content on disk; set from the older API issue, the fulfillment
     * storage path, or the directory constructor.
     */
    var issueDirectory: String? = null
    var tempIssueDirectory: String? = null
    /**
     * Byte counters from setDownloadProgress; the state setter zeroes both when a download fails
     * or drops back to ready-to-download.
     */
    private var mProgressBytes: Long = 0
    private var mTotalBytes: Long = 0

    /**
     * The next three flags are copied from the ServicePlus issue and carried through the Parcel.
     */
    var interactablePreviewEnable = false
    var verticalPreviewToIndex: Int = 0
    var readMibBackwards: Boolean = false

    var role: String? = null

    /** Publication date as the older issue API gives it. */
    var publicationDate: String? = null
    /** The user's status for this issue in the older issue API. */
    var userStatus: Int = 0
    /** Whether the older issue API reported this issue as read. */
    var isIssueRead: Boolean = false
        private set

    /**
     * Same effect as assigning contentUrl directly.
     */
    fun setDownloadURL(url: String?) {
        contentUrl = url
    }

    fun setIssueRead(read: Boolean) {
        isIssueRead = read
    }

    /**
     * A product built from an issue of the older issue API.
     */
    constructor(c: Context?, issue: AvailableIssue, type: Int) : this(c) {
        // this(c) has already opened the preferences, and the id is set before getStateFromPrefs
        // at the end so the stored state and mib id are looked up under this issue's key.
        this.id = issue.productId
        this.type = type
        this.contentUrl = issue.downloadURL
        this.publicationDate = issue.publicationDate
        this.userStatus = issue.userStatus
        // An empty directory from the older API leaves issueDirectory null instead of an empty
        // path.
        if (!TextUtils.isEmpty(issue.issueDirectory)) {
            this.issueDirectory = issue.issueDirectory
        }
        this.isIssueRead = issue.read
        getStateFromPrefs()
    }
    override fun describeContents(): Int {
        return 0
    }

    /**
     * onProductInfoChanged follows notifyChange; onDownloadProgress and onDecompressProgress
     * follow the progress setters; all run synchronously on the thread that calls those methods.
     */
    interface ProductInfoChangedListener {
        fun onProductInfoChanged()

        fun onDownloadProgress(progressBytes: Long, totalBytes: Long, isProgressive: Boolean)

        fun onDecompressProgress(progress: Int, total: Int)
    }

    /**
     * Builds a new Pair on every read, first the bytes so far and second the total; both are 0
     * after a reset or before any progress.
     */
    val downloadProgress: Pair<Long, Long>?
        get() {
            return Pair(mProgressBytes, mTotalBytes)
        }


    /**
     * Base constructor that all others except the Parcel one delegate to; -1 marks the price as
     * not yet known, and keeping the application context means the instance does not hold the
     * caller's Activity.
     */
    constructor(c: Context?) {
        priceMicroUnits = -1L
        if (c != null) {
            mStatePrefs = c.getSharedPreferences(
                BaseIssueGridViewAdapter.ADAPTER_SETTINGS,
                Context.MODE_PRIVATE
            )
            mContext = c.applicationContext
        }
        mHandler = Handler(Looper.getMainLooper())
    }

    /**
     * With id 1234 the state is read from key "1234" and the mib id from "1234_MibId"; missing
     * keys give STATE_READY_TO_PURCHASE and -1. Listeners are notified even when there are no
     * preferences to read.
     */
    private fun getStateFromPrefs() {
        val idStr = id.toString()
        if (mStatePrefs != null) {
            mState = mStatePrefs!!.getInt(idStr, STATE_READY_TO_PURCHASE)
            mibId = mStatePrefs!!.getInt(idStr + DOWNLOAD_MIB_ID, -1)
        }
        notifyChange()
    }

    /**
     * Call to notify ProductInfos listeners that the state of the product has changed.
     */
    private fun notifyChange() {
        // Runs each listener's callback in turn on the caller's thread, so a slow listener delays
        // the rest and the caller.
        for (listener in mListeners) {
            listener.onProductInfoChanged()
        }
    }

    /************************/
    /** Creation functions **/
    /************************/

    fun addImageUrls(previewUrls: List<String>) {
        // Creates the list on first use and appends, keeping duplicates and earlier entries.
        if (mImageUrls == null) {
            mImageUrls = ArrayList()
        }
        mImageUrls!!.addAll(previewUrls)
    }

    /**
     * True only when there is no product identifier (null or empty), the user is entitled and the
     * product did not come from the subscription API; an issue with an empty identifier that is
     * entitled is free.
     */
    fun isFree(): Boolean {
        return TextUtils.isEmpty(productIdentifier) && mEntitled && !mSubscriptionAPIProduct
    }

    fun isSubscriptionApiProduct(): Boolean {
        return mSubscriptionAPIProduct
    }

    /**
     * Returns whether the user is entitled to this product
     * @return whether entitled or not
     */
    var isEntitled: Boolean
        get() {
            return mEntitled
        }

        set(entitled) {
        // For issues (type 0) entitlement moves the state between purchase and download through
        // the state setter, which persists it and notifies; other states, such as a finished
        // download, are left as they are. Assigning mEntitled directly, as
        // addInfo(ServicePlusIssue) does, skips this.
        mEntitled = entitled
        if (type == 0) {
            if (entitled && mState == STATE_READY_TO_PURCHASE) {
                state = STATE_READY_TO_DOWNLOAD
            } else if (!mEntitled && mState == STATE_READY_TO_DOWNLOAD) {
                state = STATE_READY_TO_PURCHASE
            }
        }
    }

    fun isFavorite(): Boolean {
        return isFavorite!!
    }

    /**
     * Listeners are notified only when the value actually changes, so repeated favorite results do
     * not cause extra updates.
     */
    fun setFavorite(favorite: Boolean) {
        if (isFavorite != favorite) {
            isFavorite = favorite
            notifyChange()
        }
    }

    fun setPriceMicroUnits(price: Int) {
        priceMicroUnits = price.toLong()
    }

    var imageUrls: MutableList<String>?
        get() {
            return mImageUrls
        }
        set(previewUrls) {
            mImageUrls = previewUrls
        }

    val releaseDate: Date?
        get() {
            return mReleaseDate
        }

    /*********************/
    /** Data functions **/
    /*********************/

    fun addInfo(billingProduct: BillingProduct) {
        // Overwrites type, price and SKU with the store's values; priceAmountMicros is in
        // millionths of the currency unit, so "990000" becomes 990000 for a price of 0.99, and a
        // non-numeric string makes parseLong throw NumberFormatException.
        this.type = billingProduct.type
        this.price = billingProduct.price
        this.productIdentifier = billingProduct.sku
        priceMicroUnits = if (billingProduct.priceAmountMicros != null && billingProduct.priceAmountMicros != "") {
            java.lang.Long.parseLong(billingProduct.priceAmountMicros)
        } else {
            0
        }
        currencyCode = billingProduct.priceCurrencyCode
        notifyChange()
    }

    /**
     * Fills an issue from ServicePlus data; the id is set before the preferences lookup, while the
     * favorite flag arrives later through an Rx subscription.
     */
    fun addInfo(issue: ServicePlusIssue) {
        this.position = issue.position
        this.title = issue.title
        this.description = issue.description
        // The subscription-API flag is worked out only when no store is configured: a Google
        // identifier sets it, and failing that an Amazon identifier does.
        if (StoreManager.getInstance()!!.storeType == StoreManager.STORE_NONE) {
            if (issue.getProductIdentifier(StoreManager.getStoreIdentifier(StoreManager.STORE_GOOGLE)) == null) {
                if (issue.getProductIdentifier(StoreManager.getStoreIdentifier(StoreManager.STORE_AMAZON)) != null) {
                    mSubscriptionAPIProduct = true
                }
            } else {
                mSubscriptionAPIProduct = true
            }
        }

        this.productType = issue.type
        // Identifier for the configured store; null if the issue has none for it, which counts
        // toward isFree.
        this.productIdentifier =
            issue.getProductIdentifier(StoreManager.getInstance()!!.getStoreIdentifier())
        this.id = issue.id

        // The favorite result is delivered asynchronously and applied with setFavorite, so it can
        // land after addInfo returns; a null result would throw at the !!.
        val favoritesService = FavoritesService.service
        if (favoritesService != null) {
            val observable = favoritesService.isIssueFavoriteRx(java.lang.Long.toString(id))
            val obs = observable?.compose(RxUtils.applySchedulers<Boolean>())
            obs?.subscribe(Action1<Boolean> { result ->
                setFavorite(result!!)
            })
        }
        // Runs after the id is assigned so the stored state belongs to this issue; the mib id it
        // loads is replaced just below.
        getStateFromPrefs()
        this.type = 0
        // Set directly rather than through isEntitled, so no state transition happens here.
        this.mEntitled = issue.isEntitled
        // Fall back to the content id when no mib id is set
        if (issue.mib_id == 0 && issue.content_id != 0) {
            // With mib_id 0 and content_id 57 the mib id becomes 57; with both 0 it stays 0.
            this.mibId = issue.content_id
        } else {
            this.mibId = issue.mib_id
        }
        this.contentId = issue.content_id
        this.contentUrl = issue.content_url
        if (issue.content_type != null) {
            this.contentType = issue.content_type
        }
        this.mDisplayInIssuesGrid = true
        mImageUrls = ArrayList() //always need the list, so you don't try and add to a null list.

        // begin Service Plus implementation
        val fulfillmentService = FulfillmentService.getService()
        // Cover URL and issue directory are set only once the fulfillment service has its app
        // config; before that both keep their previous values.
        if (fulfillmentService != null) {
            val config = fulfillmentService.mAppConfig
            if (config != null && fulfillmentService.isAppConfigReceived) {
                val imageUrlTemplate = config.issue_image_url_template
                coverUrl = FulfillmentHelper.generateCoverImageUrl(imageUrlTemplate!!, this.id, false)
                // The id is appended without a separator, so storagePath has to end with one;
                // "/data/issues/" and id 42 give "/data/issues/42".
                issueDirectory = fulfillmentService.storagePath + this.id.toString()
            }
        }


        // end Service Plus implementation

        if (issue.previewImages != null) {
            mImageUrls!!.addAll(issue.previewImages!!)
        }
        // A parse failure prints the stack trace and keeps any earlier release date.
        if (issue.released_at != null) {
            try {
                val format = SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.getDefault())
                mReleaseDate = format.parse(issue.released_at)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }
        this.interactablePreviewEnable = issue.interactable_preview_enable
        this.verticalPreviewToIndex = issue.vertical_preview_to_index
        this.readMibBackwards = issue.enable_mib_read_backwards
        role = issue.role
    }

    /**
     * Fills a subscription (type 1); unlike the issue path it loads no favorite flag, cover URL or
     * release date.
     */
    fun addInfo(subscription: ServicePlusSubscription) {
        this.title = subscription.title
        this.position = subscription.position
        this.description = subscription.description
        this.productIdentifier =
            subscription.getProductIdentifier(StoreManager.getInstance()!!.getStoreIdentifier())
        this.id = subscription.id
        getStateFromPrefs()
        this.type = 1
        this.mAvailable = subscription.available
        this.mDisplayInIssuesGrid = subscription.displayInIssuesGrid()
        this.mImageWidth = subscription.image_width
        this.mImageHeight = subscription.image_height
        mImageUrls = ArrayList()
        if (subscription.secondaryImages != null) {
            for (url in subscription.secondaryImages!!) {
                // "<width>" becomes "344" and "<height>" is removed, so "img_<width>x<height>"
                // becomes "img_344x".
                mImageUrls!!
                    .add(url.replace("<width>", "344", false).replace("<height>", "", false))
            }
        }
    }

    /**
     * Field dump for logging; it includes the state, flags and URLs but not the listeners or
     * progress counters.
     */
    override fun toString(): String {
        return "ProductInfo{" +
                "mTitle='" + title + "'" +
                "mPosition='" + position + "'" +
                ", mDescription='" + description + '\''.toString() +
                ", mPrice='" + price + '\''.toString() +
                ", mPriceMicroUnits=" + priceMicroUnits +
                ", mCurrencyCode='" + currencyCode + '\''.toString() +
                ", mProductIdentifier='" + productIdentifier + '\''.toString() +
                ", mSubscriptionAPIProduct=" + mSubscriptionAPIProduct +
                ", mId=" + id +
                ", mType=" + type +
                ", mEntitled=" + mEntitled +
                ", mMibId=" + mibId +
                ", mContentId=" + contentId +
                ", mContentUrl='" + contentUrl + '\''.toString() +
                ", mContentType='" + contentType + '\''.toString() +
                ", mCoverUrl='" + coverUrl + '\''.toString() +
                ", mImageUrls=" + mImageUrls +
                ", mAvailable=" + mAvailable +
                ", mDisplayInIssuesGrid=" + mDisplayInIssuesGrid +
                ", mImageWidth='" + mImageWidth + '\''.toString() +
                ", mImageHeight='" + mImageHeight + '\''.toString() +
                ", mReleaseDate=" + mReleaseDate +
                ", mIssueDirectory='" + issueDirectory + '\''.toString() +
                ", mTempIssueDirectory='" + tempIssueDirectory + '\''.toString() +
                ", mImported=" + isImported +
                ", isFavorite=" + isFavorite +
                ", mState=" + mState +
                ", mProductType=" + productType +
                ", mInteractablePreviewEnable=" + interactablePreviewEnable +
                ", mVerticalPreviewToIndex=" + verticalPreviewToIndex +
                ", mReadMibBackwards=" + readMibBackwards +
                ", mRole='" + role + '\''.toString() +
                '}'.toString()
    }


    /**********************************/
    /** Share functions and structure **/
    /**********************************/
    fun getShareIntent(context: Context): Intent {
        // Builds an ACTION_SEND intent with the title and description as text and, when a cover
        // bitmap can be found, a JPEG of it as a stream.
        val shareIntent = Intent(android.content.Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        // Temp path is externalCacheDir/<title>_cover.jpg; an existing file with that name is
        // reused as it is.
        val file = File(
            context.externalCacheDir.toString()
                    + File.separator
                    + title
                    + "_cover"
                    + ".jpg"
        )
        // the cover image is saved to a temp file so that it can be shared
        val bundle = Bundle()

        if (!file.exists()) {
            var fOut: FileOutputStream? = null
            try {
                var bit: Bitmap? = null
                var bffc: File? = null

                // Looks up coverUrl in the image loader's memory cache, then its disc cache; if
                // neither has it no file is written and the intent carries text only.
                val inMC = ImageLoader.getInstance().memoryCache
                bit = inMC.get(coverUrl)
                if (bit == null) {
                    val inDC = ImageLoader.getInstance().discCache
                    bffc = inDC.get(coverUrl)
                    if (bffc != null && bffc.exists()) {
                        bit = BitmapFactory.decodeFile(bffc.absolutePath)
                    }
                }

                if(bit != null) {
                    // Draws the cached bitmap onto a new bitmap of the same size and config, then
                    // writes it as JPEG at quality 70.
                    val bit2 = Bitmap.createBitmap(bit.width, bit.height, bit.config)
                    val canvas = Canvas(bit2)
                    canvas.drawBitmap(bit, 0f, 0f, null)
                    fOut = FileOutputStream(file)
                    bit2.compress(Bitmap.CompressFormat.JPEG, 70, fOut)
                }

            } catch (e: FileNotFoundException) {
                shareIntent.type = "plain/text"
            } finally {
                try {
                    if (fOut != null) {
                        fOut.flush()
                        fOut.close()
                    }

                } catch (e: IOException) {
                    shareIntent.type = "plain/text"
                }

            }
        }

        // The stream is attached only if the file exists after the attempt above.
        if (file.exists()) {
            // Share image code
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val uri = FileProvider.getUriForFile(
                    mContext!!,
                    mContext!!.packageName + ".provider",
                    file
                )

                bundle.putParcelable(Intent.EXTRA_STREAM, uri)
            } else {
                val uri = Uri.fromFile(file)

                bundle.putParcelable(Intent.EXTRA_STREAM, uri)
            }
        }

        // reading the shared file in another application needs an explicit permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        bundle.putString(Intent.EXTRA_TEXT, title + "\n\n" + description)
        // Replaces all extras on the intent with this bundle.
        shareIntent.replaceExtras(bundle)
        return shareIntent
    }

    /**
     * Pull-parses export.xml and copies the text of each title and description element
     * (case-insensitive); later elements overwrite earlier ones, and on a parse or IO error fields
     * read so far stay set.
     */
    internal fun loadDataFromExportXml(exportXml: File) {
        if (!exportXml.exists()) {
            return
        }
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(exportXml)
            val factory = XmlPullParserFactory.newInstance()
            val myparser = factory.newPullParser()
            myparser.setInput(fis, null)
            var event = myparser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (myparser.name.equals("title", ignoreCase = true)) {
                        title = myparser.nextText()
                    } else if (myparser.name.equals(
                            "description",
                            ignoreCase = true
                        )
                    ) {
                        description = myparser.nextText()
                    }
                }
                event = myparser.next()
            }

        } catch (e1: XmlPullParserException) {
            e1.printStackTrace()
        } catch (e1: FileNotFoundException) {
            e1.printStackTrace()
        } catch (e1: IOException) {
            e1.printStackTrace()
        } finally {
            try {
                fis?.close()
            } catch (e1: IOException) {
                //do nothing
            }

        }
    }

    fun displayInIssuesGridView(): Boolean {
        return mDisplayInIssuesGrid
    }

    var displayInIssuesGridView: Boolean
        get() = mDisplayInIssuesGrid
        set(display) {
            mDisplayInIssuesGrid = display
        }

    /******************/
    /** Misc methods **/
    /******************/

    fun addStateUpdateListener(listener: ProductInfoChangedListener) {
        // A listener already present is ignored, so each one gets one callback per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener)
        }
    }

    fun removeStateUpdateListener(listener: ProductInfoChangedListener) {
        // Removing a listener that is not registered does nothing.
        mListeners.remove(listener)
    }

    /**
     * Field order must match the Parcel constructor exactly. Context, preferences, listeners,
     * price micros, currency, position, the subscription-API flag and the imported flag are not
     * written and come back at their defaults.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(price)
        dest.writeString(productIdentifier)
        dest.writeLong(id)
        dest.writeInt(type)
        dest.writeByte((if (mEntitled) 1 else 0).toByte())
        dest.writeByte((if (isFavorite!!) 1 else 0).toByte())
        dest.writeInt(mibId)
        dest.writeInt(contentId)
        dest.writeString(contentUrl)
        dest.writeString(contentType)
        dest.writeString(coverUrl)
        dest.writeList(mImageUrls)
        dest.writeByte((if (mAvailable) 1 else 0).toByte())
        dest.writeByte((if (mDisplayInIssuesGrid) 1 else 0).toByte())
        dest.writeString(mImageWidth)
        dest.writeString(mImageHeight)
        // -1 stands for no release date, which the Parcel constructor turns back into null.
        dest.writeLong(if (mReleaseDate != null) mReleaseDate!!.time else -1)
        dest.writeString(issueDirectory)
        dest.writeString(tempIssueDirectory)
        dest.writeInt(mState)
        dest.writeLong(mProgressBytes)
        dest.writeLong(mTotalBytes)
        dest.writeString(productType)
        dest.writeByte((if (interactablePreviewEnable) 1 else 0).toByte())
        dest.writeInt(verticalPreviewToIndex)
        dest.writeByte((if (readMibBackwards) 1 else 0).toByte())
        dest.writeString(role)
    }

    /**
     * The state argument only picks the isProgressive flag and is not stored: (5000, 20000,
     * STATE_DOWNLOADING_READY_TO_READ) reaches listeners as (5000, 20000, true), any other state
     * as false.
     */
    fun setDownloadProgress(progressBytes: Long, totalBytes: Long, state: Int) {
        mProgressBytes = progressBytes
        mTotalBytes = totalBytes
        for (listener in mListeners) {
            if (state == STATE_DOWNLOADING_READY_TO_READ) {
                listener.onDownloadProgress(mProgressBytes, mTotalBytes, true)
            } else {
                listener.onDownloadProgress(mProgressBytes, mTotalBytes, false)
            }
        }
    }

    /**
     * Stores the counts and forwards them to every listener; the stored state is not changed.
     */
    fun setDecompressProgress(progress: Int, total: Int) {
        mDecompressProgress = progress
        mDecompressTotal = total
        for (listener in mListeners) {
            listener.onDecompressProgress(mDecompressProgress, mDecompressTotal)
        }
    }

    /**
     * A string that does not match DATE_FORMAT_PATTERN prints the stack trace and keeps the
     * previous date.
     */
    fun setReleaseDate(releaseDate: String) {
        try {
            val format = SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.getDefault())
            mReleaseDate = format.parse(releaseDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    fun setReleaseDate(releaseDate: Date) {
        mReleaseDate = releaseDate
    }

    var state: Int
        get() = mState
        set(newState) {
        // Every check below compares the new state with the old mState, which is replaced only at
        // the end, so the order of these steps matters.
        Log.d("ProductInfo", "setState() called with: newState = [$newState]")
        val idStr = id.toString()
        // With null preferences editor is null, so nothing is persisted, but analytics events and
        // listener notification still happen.
        val editor = mStatePrefs?.edit()
        editor?.putInt(idStr, newState)
        if (newState == STATE_DOWNLOADING) {
            val analyticsEvent = AnalyticsEvent()
            analyticsEvent.mEventDescription = "Issue Download Started"
            val issue = mibId.toString()
            analyticsEvent.mParameters.put("issue", issue)
            EventBus.getDefault().post(analyticsEvent)
            // Stores the mib id so later finish and failure events can report it.
            editor?.putInt(idStr + DOWNLOAD_MIB_ID, mibId)
        }
        if (newState == STATE_DECOMPRESSING) {
            // Counts as a finished download only when coming from one of the two downloading
            // states.
            if (mState == STATE_DOWNLOADING || mState == STATE_DOWNLOADING_READY_TO_READ) {
                editor?.remove(idStr + DOWNLOAD_ID)
                editor?.remove(idStr + DOWNLOAD_MIB_ID)
                val analyticsEvent = AnalyticsEvent()
                analyticsEvent.mEventDescription = "Issue Downloaded"
                // The editor's removals are not visible until apply(), so this read still returns
                // the mib id stored at download start, -1 if none, or "null" when there are no
                // preferences.
                val issue = mStatePrefs?.getInt(idStr + DOWNLOAD_MIB_ID, -1).toString()
                analyticsEvent.mParameters.put("issue", issue)
                EventBus.getDefault().post(analyticsEvent)
            }
        }
        if (newState == STATE_DOWNLOAD_FAILED) {
            if (mState == STATE_DOWNLOADING || mState == STATE_DOWNLOADING_READY_TO_READ) {
                val analyticsEvent = AnalyticsEvent()
                analyticsEvent.mEventDescription = "Issue Download Failed"
                // Read through the preferences for the same reason as above, before the removals
                // below are applied.
                val issue = mStatePrefs?.getInt(idStr + DOWNLOAD_MIB_ID, -1).toString()
                analyticsEvent.mParameters.put("issue", issue)
                EventBus.getDefault().post(analyticsEvent)
                editor?.remove(idStr + DOWNLOAD_ID)
                editor?.remove(idStr + DOWNLOAD_MIB_ID)
                // Progress is zeroed so a failed download does not keep showing its partial
                // counts.
                mProgressBytes = 0L
                mTotalBytes = 0L
            }
        }
        if (newState == STATE_READY_TO_DOWNLOAD) {
            if (mState == STATE_DOWNLOADING || mState == STATE_DOWNLOADING_READY_TO_READ) {
                mProgressBytes = 0L
                mTotalBytes = 0L
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor?.apply()
        mState = newState
        notifyChange()
    }

    /**
     * Throws IllegalArgumentException unless the directory holds at least one of issue.xml,
     * index.html, "0", grid.json or data as a regular file; otherwise it treats the directory as a
     * downloaded, entitled issue.
     */
    @Throws(IllegalArgumentException::class)
    constructor(issueDirectory: File, context: Context) : this(context) {

        // this code to ensure it's an issue.  for example, it could be leftover meta
        val issueXml = File(issueDirectory.absolutePath + File.separator + "issue.xml")
        val indexHtml = File(issueDirectory.absolutePath + File.separator + "index.html")
        val previewImages = File(issueDirectory.absolutePath + File.separator + "0")
        val gridJson = File(issueDirectory.absolutePath + File.separator + "grid.json")
        val dataFile = File(issueDirectory.absolutePath + File.separator + "data")
        if ((issueXml.exists() && issueXml.isFile) || (indexHtml.exists() && indexHtml.isFile) || (previewImages.exists() && previewImages.isFile) || (gridJson.exists() && gridJson.isFile) || (dataFile.exists() && dataFile.isFile)) {
            //a directory can be considered an issue directory if it has an issue.xml, index.html, "0", grid.json or data file inside of it.
        } else {
            throw IllegalArgumentException("The issue directory must contain a issue.")
        }
        //Assume our product is downloaded already
        type = 0
        mEntitled = true

        this.issueDirectory = issueDirectory.absolutePath

        // Falls back to the directory's last-modified time, formatted as month, day, year and
        // time, as the description.
        if (description == null) {
            description =
                DateFormat.format("MMM dd, yyyy h:mm AA", issueDirectory.lastModified()).toString()
        }
        if (mStatePrefs == null) {
            mStatePrefs =
                context.getSharedPreferences(
                    BaseIssueGridViewAdapter.ADAPTER_SETTINGS,
                    Context.MODE_PRIVATE
                )
        }
        try {
            val name = issueDirectory.name
            // The name becomes the id only when the preferences already have a key equal to it; a
            // directory "4821" with a stored "4821" gets id 4821 and its stored state and mib id,
            // while a non-numeric matching name is logged and leaves id at -1.
            if (mStatePrefs != null && mStatePrefs!!.contains(name)) {
                this.id = java.lang.Long.parseLong(issueDirectory.name)
                if (mStatePrefs != null) {
                    mState = mStatePrefs!!.getInt(name, STATE_READY_TO_PURCHASE)
                }
                if (mStatePrefs != null) {
                    mibId = mStatePrefs!!.getInt(name + DOWNLOAD_MIB_ID, -1)
                }
            }
        } catch (e: NumberFormatException) {
            Log.d("ProductInfo", "ProductInfo: unable to parse id", e)
        }
        // Reads issue.xml: brand becomes the title, verticals supplies a directory name and
        // publication-date a date string; a missing issue.xml is printed and these stay unset.
        var verticalDirectoryName: String? = null
        var publicationDate: String? = null
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(issueXml)
            val factory = XmlPullParserFactory.newInstance()
            val myparser = factory.newPullParser()
            myparser.setInput(fis, null)
            var event = myparser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (myparser.name.equals("brand", ignoreCase = true)) {
                        title = myparser.nextText()
                    } else if (myparser.name.equals("verticals", ignoreCase = true)) {
                        // This advances to the first child start tag of <verticals> and takes its
                        // "link" attribute. If there is no later start tag, next() reaches
                        // END_DOCUMENT and the search stops without a link.
                        while (true) {
                            val next = myparser.next()
                            if (next == XmlPullParser.START_TAG || next == XmlPullParser.END_DOCUMENT) {
                                break
                            }
                        }
                        if (myparser.eventType == XmlPullParser.START_TAG) {
                            verticalDirectoryName = myparser.getAttributeValue(
                                null,
                                "link"
                            )
                        }
                    } else if (myparser.name.equals(
                            "publication-date",
                            ignoreCase = true
                        )
                    ) {
                        publicationDate = myparser.nextText()
                    }
                }
                event = myparser.next()
            }

        } catch (e1: XmlPullParserException) {
            e1.printStackTrace()
        } catch (e1: FileNotFoundException) {
            e1.printStackTrace()
        } catch (e1: IOException) {
            e1.printStackTrace()
        } finally {
            try {
                fis?.close()
            } catch (e1: IOException) {
                //do nothing
            }

        }

        // Cover path is <dir>/verticals/<link>/thumbnails/<link> plus a suffix; the JPG is used
        // when it exists, otherwise the PNG URL is built without checking that file.
        if (verticalDirectoryName != null) {
            val sb = StringBuilder()
            sb.append(issueDirectory.absolutePath)
                .append(File.separator)
                .append("verticals")
                .append(File.separator)
                .append(verticalDirectoryName)
                .append(File.separator)
                .append(
                    "thumbnails"
                )
            val thumbsDir = sb.toString()
            val thumb_path = thumbsDir + File.separator + verticalDirectoryName
            val coverFile = File(thumb_path + THUMBNAIL_SUFFIX_JPG)
            if (!coverFile.exists()) {
                coverUrl = "file://$thumb_path$THUMBNAIL_SUFFIX_PNG"
            } else {
                coverUrl = "file://$thumb_path$THUMBNAIL_SUFFIX_JPG"
            }
        }
        // Parsed with the issue.xml pattern, which has no seconds; a mismatch keeps mReleaseDate
        // unset.
        if (!TextUtils.isEmpty(publicationDate)) {
            try {
                val format =
                    SimpleDateFormat(ISSUE_XML_DATE_FORMAT_PATTERN, Locale.getDefault())
                mReleaseDate = format.parse(publicationDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        //see if we have an export xml
        val exportXml = File(issueDirectory.absolutePath + File.separator + "export.xml")
        // Values from export.xml override the title and description found so far and mark the
        // issue as imported.
        if (exportXml.exists()) {
            isImported = true
            loadDataFromExportXml(exportXml)
        }
    }

    /**
     * Does not delegate to the context constructor, so preferences, context and handler stay null
     * and priceMicroUnits keeps its initial 0 rather than -1.
     */
    constructor(`in`: Parcel) {
        title = `in`.readString()
        description = `in`.readString()
        price = `in`.readString()
        productIdentifier = `in`.readString()
        id = `in`.readLong()
        type = `in`.readInt()
        mEntitled = `in`.readByte().toInt() != 0
        isFavorite = `in`.readByte().toInt() != 0
        mibId = `in`.readInt()
        contentId = `in`.readInt()
        contentUrl = `in`.readString()
        contentType = `in`.readString()
        coverUrl = `in`.readString()
        mImageUrls = java.util.ArrayList()
        `in`.readList(mImageUrls, null)
        mAvailable = `in`.readByte().toInt() != 0
        mDisplayInIssuesGrid = `in`.readByte().toInt() != 0
        mImageWidth = `in`.readString()
        mImageHeight = `in`.readString()
        val tmpMReleaseDate = `in`.readLong()
        // -1 was written for a missing date and becomes null again.
        mReleaseDate = if ((tmpMReleaseDate == -1L).not()) Date(tmpMReleaseDate) else null
        issueDirectory = `in`.readString()
        tempIssueDirectory = `in`.readString()
        mState = `in`.readInt()
        mProgressBytes = `in`.readLong()
        mTotalBytes = `in`.readLong()
        productType = `in`.readString()
        interactablePreviewEnable = `in`.readByte().toInt() != 0
        verticalPreviewToIndex = `in`.readInt()
        readMibBackwards = `in`.readByte().toInt() != 0
        role = `in`.readString()
    }

    /**
     * State values are stored as ints in preferences, so renumbering a constant would reinterpret
     * states already saved on a device.
     */
    companion object {

        val STATE_READY_TO_PURCHASE = 0
        val STATE_READY_TO_DOWNLOAD = 1
        val STATE_DOWNLOADING = 2
        val STATE_DOWNLOADING_READY_TO_READ = 3

        val STATE_READY = 4
        val STATE_DECOMPRESSING = 5
        val STATE_DOWNLOAD_FAILED = 99

        /**
         * The quoted 'Z' is a literal, so SimpleDateFormat parses the time in the device's default
         * time zone.
         */
        private val DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"

        @JvmField
        val CREATOR: Parcelable.Creator<ProductInfo> =
            object : Parcelable.Creator<ProductInfo> {
                override fun createFromParcel(`in`: Parcel): ProductInfo {
                    return ProductInfo(`in`)
                }

                override fun newArray(size: Int): Array<ProductInfo?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Same layout as DATE_FORMAT_PATTERN without seconds, used for issue.xml publication
         * dates.
         */
        private val ISSUE_XML_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm'Z'"
        private val THUMBNAIL_SUFFIX_JPG = "_stwt_00.jpg"
        private val THUMBNAIL_SUFFIX_PNG = "_stwt_00.png"

        /**
         * Suffixes appended to the id string to build preference keys: id 42 gives "42_downloadID"
         * and "42_MibId".
         */
        val DOWNLOAD_ID = "_downloadID"
        val DOWNLOAD_MIB_ID = "_MibId"

        /**
         * The billing conversion is tried first; only if it returns -1 are "issue" mapped to 0 and
         * "subscription" to 1, case-sensitively, and any other string or null stays -1.
         */
        fun getTypeFromString(type: String?): Int {
            var retVal = BillingProduct.getBillingTypeFromString(type)
            if (retVal == -1 && type != null) {
                when (type) {
                    "issue" -> retVal = 0
                    "subscription" -> retVal = 1
                }
            }
            return retVal
        }
    }

}
