/*
 * Runs an Android bound service that talks to a store-fulfillment backend through Retrofit. It
 * caches the app config, access check, folders and library it fetches, and it verifies Amazon and
 * Google purchases. onCreate restores the saved session token, role and OAuth flag, creates the
 * issue and cache folders, and builds the user agent, an OkHttp client with a disk cache, and the
 * BackendService that every request method dereferences afterwards. Most fetches come in two
 * forms: an RxJava Observable that caches the mapped result when it emits, and a callback form
 * whose is...Requested flag lets concurrent callers join one in-flight call through a listener
 * set. Clients reach the instance through FulfillmentBinder or the static service field, which
 * onCreate sets and onDestroy clears.
 */
package com.alvavex.svenbenny.serviceplus

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.Settings
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.BackendService
import com.alvavex.fulfillmentkit.R
import com.alvavex.fulfillmentkit.apicontrol.model.Auth
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.apicontrol.utils.ApiUtils
import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Languages
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import com.alvavex.fulfillmentkit.util.UserAgentInterceptor
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.serviceplus.pojos.BannerTypeAdapter
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmField
import kotlin.text.Charsets

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * Fulfillment Service. This service takes care of all fulfillment before launching with i.e.:
 *
 *
 * - Purchases
 *
 * - Subscriptions
 *
 *
 * Note: This class is deprecated. Use [FulfillmentKitService] instead.
 */
@Deprecated("Use {@link FulfillmentKitService} instead.")
class FulfillmentService : Service() {

    /**
     * Handed out by onBind for every intent; it gives clients this same in-process instance, so
     * they call its methods directly.
     */
    private val mBinder = FulfillmentBinder()

    /**
     * CopyOnWriteArraySet lets the alert loops iterate while a Retrofit callback or a listener
     * removes entries, without ConcurrentModificationException. Adding the same listener twice
     * keeps one entry, so it is notified once per result.
     */
    internal val mAppConfigReceivedListeners: MutableSet<Listeners.AppConfigRequestListener> = CopyOnWriteArraySet()
    internal val mCheckAccessReceivedListeners: MutableSet<Listeners.CheckAccessRequestListener> = CopyOnWriteArraySet()
    internal val mFoldersReceivedListeners: MutableSet<Listeners.FoldersRequestListener> = CopyOnWriteArraySet()

    /**
     * Written by both requestAppConfig forms; the callback form sets it to null on failure, so
     * null means either not fetched yet or the last callback request failed.
     */
    var mAppConfig: AppConfig? = null
    /**
     * Set by requestCheckAccess on success and set to null by a failed callback request; outside
     * code can only read it.
     */
    var mCheckAccess: CheckAccess? = null
        private set
    /**
     * Set by requestFolders on success and set to null by a failed callback request; outside code
     * can only read it.
     */
    var mFolders: Folders? = null
        private set

    /**
     * Used as the title of the DownloadManager notification in requestIssueDownload.
     */
    private var mBrandName: String? = null
    /**
     * Built in onCreate; each request method uses !!, so calling one before onCreate has run
     * throws NullPointerException.
     */
    private var mBackendService: BackendService? = null
    /**
     * Directory path ending in a separator; it holds the OkHttp disk cache and is also the
     * download destination when external storage is not mounted.
     */
    private var mCacheFilesPath: String? = null
    /**
     * True only while mNetworkChangeListener is registered; onDestroy checks it because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    internal var isReceiverRegistered: Boolean = false
    /**
     * Carries the Banner type adapter; it is used both by the Retrofit converter and by every
     * FulfillmentHelper.map call that turns backend models into local pojos.
     */
    internal var mGson: Gson? = null
    /**
     * Kept so requestLibrary can reach its Cache to purge stored issue responses.
     */
    private var mOkHttpClient: OkHttpClient? = null
    /**
     * Each of these four flags is set before its request is enqueued and cleared in both
     * callbacks. While a flag is true, a second callback request only registers its listener,
     * except the library calls, which return at once without ever calling the new listener.
     */
    internal var isLibraryRequested: Boolean = false
    internal var isAppConfigRequested: Boolean = false
    internal var isCheckAccessRequested: Boolean = false
    internal var isFoldersRequested: Boolean = false
    /**
     * Holds at most one listener; addUIListener replaces any previous one and requestUI calls it
     * when present.
     */
    internal var mUIListeners: Listeners.UpdateUI? = null
    /**
     * Set by the library requests after expired products are stripped; requestLibraryUpdate sets
     * it to null when a request fails, and the requestAvailable/Active methods fail at once while
     * it is null.
     */
    var mLibrary: Library? = null
    /**
     * Batch size used by the listener form of requestIssues. It starts from the max_request_size
     * resource in onCreate and is replaced by the app config's max_issue_request_size when that
     * value is positive; the batching loop only advances while it is above zero.
     */
    private var mMaxIssueRequestSize: Int = 0

    /**
     * Set to true by the first successful config from either requestAppConfig form and never set
     * back to false here. verifyGooglePurchase, deleteGoogleSubscriptionPurchase, registerGCMId
     * and postDownloadComplete refuse to run until it is true.
     */
    var isAppConfigReceived: Boolean = false

    /** Function forms of isAppConfigReceived, userRole, storagePath used by callers. */
    @JvmName("appConfigReceived")
    fun isAppConfigReceived(): Boolean = isAppConfigReceived
    /**
     * The property setter of userRole already has the JVM name setUserRole, and the getter of
     * isAppConfigReceived already has the name isAppConfigReceived, so these functions need other
     * JVM names. This one routes through the property setter, so the role is also persisted.
     */
    @JvmName("changeUserRole")
    fun setUserRole(role: String?) { userRole = role }
    /**
     * Takes a separate JVM name because the storagePath property getter already has the name
     * getStoragePath.
     */
    @JvmName("storagePathOrNull")
    fun getStoragePath(): String? = storagePath
    /**
     * Restored from preferences in onCreate. It is appended to issue download URLs and passed to
     * the library and download-complete calls, and it may be null; the Observable form of
     * requestLibrary dereferences it with !!.
     */
    private var mSessionToken: String? = null
    private var mUserRole: String? = null
    private var mOAuthEnabled: Boolean = false

    /**
     * Every assignment writes through to the private preferences file with apply(), which commits
     * in the background, so a later onCreate restores it. Storing null removes the key, so the
     * next onCreate reads null again.
     */
    var sessionToken: String?
        get() = mSessionToken
        set(sessionToken) {
            mSessionToken = sessionToken
            getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(SESSION_TOKEN_KEY, mSessionToken).apply()
        }
    /**
     * Persisted the same way as the session token; requestLibraryUpdate uses it together with
     * oAuthEnabled to choose the role-based library request.
     */
    var userRole: String?
        get() = mUserRole
        set(userRole) {
            mUserRole = userRole
            getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(USER_ROLE, mUserRole).apply()
        }
    /**
     * Persisted like the other two; requestLibraryUpdate only takes the role path when this flag
     * is true and a role is set.
     */
    var oAuthEnabled: Boolean
        get() = mOAuthEnabled
        set(oAuthEnabled) {
            mOAuthEnabled = oAuthEnabled
            getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putBoolean(OAUTH_ENABLED, mOAuthEnabled).apply()
        }
    // TODO: to be removed
    @Deprecated("")
    var storagePath: String? = null
        private set
    /**
     * Built once in onCreate; the OkHttp interceptor sends it with every API call, and
     * requestIssueDownload adds it as a header on DownloadManager requests.
     */
    var userAgent: String? = null
        private set

    /**
     * Registered only when onCreate finds no connection. On the first broadcast that sees a
     * connected or connecting network, it unregisters itself and requests the app config, so each
     * registration triggers at most one config request.
     */
    private val mNetworkChangeListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Connectivity broadcasts arrive both when a network is lost and when one is gained,
            // so the current state is read back instead of trusting the broadcast.
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting) {
                // Unregistering first stops later connectivity changes from starting more config
                // requests, and clearing the flag stops onDestroy from unregistering the receiver
                // a second time.
                unregisterReceiver(this)
                isReceiverRegistered = false
                requestAppConfig(null)
            }
        }
    }

    /**
     * Class for clients to access
     */
    inner class FulfillmentBinder : Binder() {
        /**
         * Returns the enclosing service instance; a client casts the IBinder it receives from
         * onBind to this class to get it.
         */
        val service: FulfillmentService
            get() = this@FulfillmentService
    }

    override fun onCreate() {
        super.onCreate()
        // The static reference is set first so that isSubscriptionExpired and saveAuthToken can
        // reach applicationContext through it; onDestroy clears it.
        service = this

        // These backing fields are assigned directly instead of through the property setters, so
        // loading does not write the same values back to preferences.
        mSessionToken = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(SESSION_TOKEN_KEY, null)
        mUserRole = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(USER_ROLE, null)
        mOAuthEnabled = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getBoolean(OAUTH_ENABLED, false)

        // When media is mounted, the issues go in the app-specific external Downloads folder. That
        // matches the destination requestIssueDownload passes to setDestinationInExternalFilesDir
        // with DIRECTORY_DOWNLOADS and ISSUE_PATH.
        val dirPath:String = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val issueRoot = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            issueRoot!!.absolutePath
        } else {
            applicationContext.filesDir.absolutePath
        }

        // Both paths end in a separator. For example, a dirPath of /x/Download gives a storagePath
        // of /x/Download/my_issues/ and a cache path of /x/Download/cache/.
        this.storagePath = StringBuilder().append(dirPath).append(File.separator).append(ISSUE_PATH).append(File.separator).toString()
        this.mCacheFilesPath = StringBuilder().append(dirPath).append(File.separator).append(CACHE_PATH).append(File.separator).toString()

        val storagePathFile = File(this.storagePath!!)
        // mkdirs also creates missing parent folders; its boolean result is ignored, so a failure
        // only shows up later when files are written.
        if (!storagePathFile.exists()) {
            storagePathFile.mkdirs()
        }

        val cacheFilesPathFile = File(this.mCacheFilesPath!!)
        if (!cacheFilesPathFile.exists()) {
            cacheFilesPathFile.mkdirs()
        }

        mBrandName = resources.getString(R.string.brand_app_name)

        val brandId = getString(R.string.brand_id)
        val apiKey = getString(R.string.brand_api_key)

        // createUserAgent reads resources, package info and preferences, so it can only run once
        // the Context is set up after super.onCreate.
        userAgent = createUserAgent(brandId, apiKey)

        // Save the user agent in the preferences.
        getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString("USER_AGENT", userAgent).apply()

        // The client uses a 1 MiB disk cache (1 * 1024 * 1024 = 1,048,576 bytes) in the cache
        // folder and 30-second read and connect timeouts, and its interceptor stamps userAgent on
        // each request.
        mOkHttpClient = OkHttpClient.Builder()
            .cache(Cache(cacheFilesPathFile, (1 * 1024 * 1024).toLong()))
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(UserAgentInterceptor(userAgent!!))
            .build()

        // nullSafe wraps the Banner adapter, so JSON nulls become null banners without ever
        // reaching BannerTypeAdapter.
        mGson = GsonBuilder().registerTypeAdapter(Banner::class.java, BannerTypeAdapter().nullSafe()).create()

        // This is the default batch size; a successful callback app-config request with a positive
        // max_issue_request_size overrides it.
        mMaxIssueRequestSize = resources.getInteger(R.integer.max_request_size)

        // The base URL is the service_plus_url resource, then the API version, then a trailing
        // slash. Retrofit requires the slash so that relative endpoint paths resolve under the
        // version segment. The RxJava adapter adds Observable return types, and Call return types
        // keep working.
        mBackendService = Retrofit.Builder()
            .baseUrl(getString(R.string.service_plus_url) + resources.getString(R.string.brand_api_version) + "/")
            .client(mOkHttpClient!!)
            .addConverterFactory(GsonConverterFactory.create(mGson!!))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create()) // only needed for Observable requests
            .build()
            .create(BackendService::class.java)

        // When the device is online now, the config is fetched immediately; otherwise the fetch
        // waits for the first connectivity broadcast.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
            requestAppConfig(null)
        } else {
            registerReceiver(mNetworkChangeListener, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            isReceiverRegistered = true
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * Clearing the sets drops all listener references, so callbacks from requests still in flight
     * alert nobody. After service is set to null, static lookups find no instance.
     */
    override fun onDestroy() {
        if (isReceiverRegistered) {
            unregisterReceiver(mNetworkChangeListener)
        }
        mAppConfigReceivedListeners.clear()
        mCheckAccessReceivedListeners.clear()
        mFoldersReceivedListeners.clear()
        service = null
        super.onDestroy()
    }

    /**
     * Each alert passes the current cached value, which is null after a failure, so listeners tell
     * success from failure by checking for null.
     */
    private fun alertAppConfigRequestListeners() {
        for (listener in mAppConfigReceivedListeners) {
            listener.onResult(mAppConfig)
        }
    }

    private fun alertCheckAccessRequestListeners() {
        for (listener in mCheckAccessReceivedListeners) {
            listener.onResult(mCheckAccess)
        }
    }

    private fun alertFoldersRequestListeners() {
        for (listener in mFoldersReceivedListeners) {
            listener.onResult(mFolders)
        }
    }

    /*
     * AmazonStore interface methods
     */

    /**
     * Verifies an Amazon GROW issue purchase at the backend
     *
     * @param sku        The product to verify
     * @param base64Receipt The signed receipt String encoded in Base64 provided by Amazon purchase service.
     * @param listener      to call after the request completed
     */
    fun verifyAmazonIssuePurchase(sku: String, base64Receipt: String, listener: Listeners.AmazonPurchaseIssueListener) {

        // The request carries a single receipt entry; the map is sized for that one key.
        val params = HashMap<String, Any>(1)
        params.put("receipt", base64Receipt)

        // enqueue returns at once and the outcome is handed to the callback object together with
        // the listener.
        mBackendService!!.verifyAmazonIssuePurchaseCall(sku, params).enqueue(VerifyAmazonIssuePurchaseCallback(listener))
    }

    /**
     * Sends the same receipt but does nothing until subscribed; the raw Response is returned so
     * the caller inspects the status code. No cached state is touched.
     */
    fun verifyAmazonIssuePurchase(sku: String, base64Receipt: String): Observable<Response<Void>> {
        val params = HashMap<String, Any>(1)
        params.put("receipt", base64Receipt)

        return mBackendService!!.verifyAmazonIssuePurchase(sku, params)
    }

    /**
     * Verifies an Amazon GROW subscription purchase at the backend
     *
     * @param sku        The product to verify
     * @param base64Receipt The signed receipt String encoded in Base64 provided by Amazon purchase service.
     * @param listener the listener to call after the request completed
     */
    fun verifyAmazonSubscriptionPurchase(sku: String, base64Receipt: String, listener: Listeners.AmazonPurchaseIssueListener) {

        val params = HashMap<String, Any>(1)
        params.put("receipt", base64Receipt)

        // Same request shape as the issue variant; it goes to the subscription endpoint and is
        // handled by its own callback class.
        mBackendService!!.verifyAmazonSubscriptionPurchaseCall(sku, params).enqueue(VerifyAmazonSubscriptionPurchaseCallback(listener))
    }

    /**
     * Cold Observable form; the caller subscribes and reads the status from the Response.
     */
    fun verifyAmazonSubscriptionPurchase(sku: String, base64Receipt: String): Observable<Response<Void>> {
        val params = HashMap<String, Any>(1)
        params.put("receipt", base64Receipt)

        return mBackendService!!.verifyAmazonSubscriptionPurchase(sku, params)
    }

    /**
     * Updates a series of Amazon GROW purchases for internal book keeping
     *
     * @param base64Updates A Base64 encoded JSON of purchases receipts. Downloaded with the
     * `PurchasesApiIntent.getPurchaseUpdates(amazonStoreInfo);` call
     * @param listener      of the callback
     */
    fun updateAmazonPurchases(base64Updates: String, listener: Listeners.AmazonUpdateListener) {

        val params = HashMap<String, Any>(1)
        params.put("updates", base64Updates)

        // The Base64 updates travel as the single updates entry of the request.
        mBackendService!!.updateAmazonPurchasesCall(params).enqueue(UpdateAmazonPurchasesCallback(listener))
    }

    /**
     * Observable form of the same request; nothing is cached.
     */
    fun updateAmazonPurchases(base64Updates: String): Observable<Response<Void>> {
        val params = HashMap<String, Any>(1)
        params.put("updates", base64Updates)

        return mBackendService!!.updateAmazonPurchases(params)
    }

    /*
     * Google store method
     */

    /**
     * Verifies a google issue receipt at the backend
     *
     * @param type       the purchase type
     * @param signedData the signed purchase data
     * @param signature  the signature of the purchase data
     * @return true if the backend accepted the purchase
     */
    fun verifyGooglePurchase(type: String?, signedData: String, signature: String): Boolean {
        // Blocks the calling thread through execute(), so on Android it must not run on the main
        // thread. It returns false before the app config is known. Only status 200 or 201 counts
        // as verified: 201 gives true and 204 gives false, and an IOException also gives false.
        if (!this.isAppConfigReceived) {
            return false
        }
        var isVerified = false

        // The map allows null values because type is nullable. The unchecked cast lets it pass
        // where the call expects non-null values, and a null type still goes into the map.
        val params = HashMap<String, Any?>(3)
        params.put("purchase_type", type)
        params.put("google_receipt", signedData)
        params.put("google_signature", signature)

        try {
            @Suppress("UNCHECKED_CAST")
            val response = mBackendService!!.verifyGooglePurchaseCall(params as MutableMap<String, Any>).execute()
            val status = response.code()

            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                isVerified = true
            }
        } catch (e: IOException) {
            // the purchase counts as not verified
        }

        return isVerified
    }

    /**
     * Verifies a google purchase receipt at the backend
     *
     * @param type       the purchase type
     * @param signedData the signed purchase data
     * @param signature  the signature of the purchase data
     * @param listener   to call after the request completed
     */
    fun verifyGooglePurchase(type: String, signedData: String, signature: String, listener: Listeners.VerifyGooglePurchaseListener) {
        // Unlike the blocking form, this one does not wait for the app config and always enqueues.
        val params = HashMap<String, Any>(3)
        params.put("purchase_type", type)
        params.put("google_receipt", signedData)
        params.put("google_signature", signature)

        mBackendService!!.verifyGooglePurchaseCall(params).enqueue(VerifyGooglePurchaseCallback(listener))
    }

    /**
     * Delete a google subscription.
     *
     * @return true if the backend canceled the subscription
     */
    fun deleteGoogleSubscriptionPurchase(id: String): Boolean {
        // Blocking, like verifyGooglePurchase. It catches every Throwable, runtime ones included,
        // logs the message when there is one, and returns true only for status 200 or 201.
        if (!this.isAppConfigReceived) {
            return false
        }
        var isCanceled = false

        val params = HashMap<String, Any>(1)
        params.put("google_subscription_id", id)

        try {
            val response = mBackendService!!.cancelGoogleSubscriptionCall(params).execute()
            val status = response.code()
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                isCanceled = true
            }
        } catch (throwable: Throwable) {
            throwable.message?.let { Log.e(LOG_TAG, it) }
        }

        return isCanceled
    }

    /**
     * Returns if the user's subscription is expired
     *
     * @param packageName    the package name of your app.
     * @param subscriptionId string of the subscription ID.
     * @param purchaseToken  string of the purchase token.
     * @return true if the subscription is expired.
     */
    @Throws(IOException::class, ParseException::class)
    fun isSubscriptionExpired(packageName: String?, subscriptionId: String?, purchaseToken: String?): Boolean {
        // Blocking call to the Google Play subscriptions API, authorized with the access token
        // SharedPrefManager holds, which saveAuthToken stores and authToken refreshes. The static
        // service must be non-null. Any unsuccessful response leaves the result at its default,
        // true, meaning expired.
        var date: Date? = null
        var expired = true

        // Google Play API call
        val apiService = ApiUtils.getAPIService("https://www.googleapis.com/", null)
        val call = apiService.subscriptionDetails(packageName, subscriptionId, purchaseToken, SharedPrefManager.getInstance(service?.applicationContext!!).auth.access_token)

        val response = call.execute()
        if (response.isSuccessful) {
            // Both instants are formatted in UTC to whole seconds and parsed back, which drops the
            // milliseconds. For example, an expiry of 10:00:00.900 and a current time of
            // 10:00:00.100 both become 10:00:00, so diff is 0 and the subscription counts as
            // active.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val subscription = response.body()
            if (subscription != null) {
                date = Date(subscription.expiryTimeMillis)
            }
            val cal = Calendar.getInstance()
            cal.time = date
            val expiredDate = dateFormat.parse(dateFormat.format(cal.time))
            val nowDate = dateFormat.parse(dateFormat.format(Calendar.getInstance().time))
            val diff = expiredDate!!.time - nowDate!!.time
            // the expiry date has not passed yet, so the subscription is still active
            if (diff >= 0) {
                expired = false
            }
        }

        return expired
    }

    /**
     * Registers a Google Cloud Messaging Id
     *
     * @param registrationId Google Cloud Messaging ID
     * @param listener       to call after the request completed
     */
    fun registerGCMId(registrationId: String, listener: Listeners.RegisterGCMIdListener) {
        // Before the app config is known the listener fails synchronously; otherwise the result
        // arrives through the async callback.
        if (!this.isAppConfigReceived) {
            listener.onFail()
            return
        }
        val params = HashMap<String, Any>(1)
        params.put("registration_id", registrationId)

        mBackendService!!.updateRegistrationIdCall(params).enqueue(RegisterGcmIdCallback(listener))
    }

    /**
     * Posts issue download as complete to backend
     *
     * @param issueId  to mark as downloaded
     * @param mibId of issue
     * @param listener to call after the request completed
     */
    @JvmOverloads
    fun postDownloadComplete(issueId: Long, mibId: Int, listener: Listeners.PostDownloadCompleteListener? = null) {
        // Returns silently before the app config is known. With @JvmOverloads, Java gets an
        // overload without a listener, and the null listener is passed on to the callback. mibId
        // is widened to Long for the call.
        if (!this.isAppConfigReceived) {
            return
        }

        mBackendService!!.notifyDownloadCompleteCall(issueId, mibId.toLong(), this.mSessionToken).enqueue(PostDownloadCompleteCallback(listener))
    }

    /**
     * No app-config check; the body and the nullable listener are passed straight to the request
     * and its callback.
     */
    fun postUserSocialLoginData(userData: RequestBody?, listener: Listeners.PostUserSocialLoginDataListener?) {
        mBackendService!!.pushUserSocialLoginData(userData).enqueue(PostUserSocialLoginDataCallback(listener))
    }

    /**
     * Same pattern as the social-login post: no precondition, and an async callback carries the
     * nullable listener.
     */
    fun postSubscriptionData(subsData: RequestBody?, listener: Listeners.PostSubscriptionDataListener?) {
        mBackendService!!.pushSubscriptionData(subsData).enqueue(PostSubscriptionDataCallback(listener))

    }

    /**
     * Returns category data.
     */
    val categories: Observable<Categories>
        get() = mBackendService!!.categories()

    /**
     * Returns language data.
     */
    val languages: Observable<Languages>
        get() = mBackendService!!.languages()

    /**
     * Registers for updates on application config. The listener is called each time an application
     * config request completes.
     *
     * @param listener to callback
     */
    fun addAppConfigRequestListener(listener: Listeners.AppConfigRequestListener) {
        // The listener stays registered until removed and is called after every completed callback
        // config request, with null on failure.
        mAppConfigReceivedListeners.add(listener)
    }

    fun removeAppConfigRequestListener(listener: Listeners.AppConfigRequestListener) {
        mAppConfigReceivedListeners.remove(listener)
    }

    /**
     * Registers for updates on user accessibility. The listener is called each time a check access
     * request completes.
     *
     * @param listener to callback
     */
    fun addCheckAccessRequestListener(listener: Listeners.CheckAccessRequestListener) {
        mCheckAccessReceivedListeners.add(listener)
    }

    fun removeCheckAccessRequestListener(listener: Listeners.CheckAccessRequestListener) {
        mCheckAccessReceivedListeners.remove(listener)
    }

    /**
     * Registers for updates on folders. The listener is called each time a folders request completes.
     *
     * @param listener to callback
     */
    fun addFoldersRequestListener(listener: Listeners.FoldersRequestListener) {
        mFoldersReceivedListeners.add(listener)
    }

    fun removeFoldersRequestListener(listener: Listeners.FoldersRequestListener) {
        mFoldersReceivedListeners.remove(listener)
    }

    /**
     * Replaces rather than adds: only the most recent UI listener is kept.
     */
    fun addUIListener(listener: Listeners.UpdateUI) {
        this.mUIListeners = listener
    }

    /**
     * Does nothing when no UI listener has been set.
     */
    fun requestUI() {
        mUIListeners?.update()
    }

    /**
     * Returns ALL application configuration data
     *
     * @return An observable request for the AppConfig object
     */
    fun requestAppConfig(): Observable<AppConfig> = mBackendService!!.getApplicationConfig().map(object : Func1<ApplicationConfig, AppConfig> {
        // Converts the fulfillment-kit config model into the local AppConfig through a Gson round
        // trip in FulfillmentHelper.map.
        override fun call(config: ApplicationConfig): AppConfig {
            return FulfillmentHelper.map(
                    AppConfig::class.java,
                    config,
                    mGson!!
            ) as AppConfig
        }
    }).map(object : Func1<AppConfig, AppConfig> {
        // Caching happens as a side effect of emission. Unlike the callback form, this path
        // neither updates mMaxIssueRequestSize nor alerts listeners, and an error leaves the
        // previous mAppConfig in place.
        override fun call(appConfig: AppConfig): AppConfig {
            mAppConfig = appConfig
            isAppConfigReceived = true
            return appConfig
        }
    })

    /**
     * The listener is added before the pending check, so a caller who joins a running request
     * still hears its outcome. Only the starter's listener is removed afterwards. For example, if
     * A starts with listener LA and B calls with LB while the request is pending, both get the
     * result, LA is removed, and LB stays registered for later requests.
     */
    fun requestAppConfig(listener: Listeners.AppConfigRequestListener?) {
        if (listener != null) {
            mAppConfigReceivedListeners.add(listener)
        }
        if (isAppConfigRequested) {
            return
        }
        this.isAppConfigRequested = true
        // Retrofit on Android runs enqueue callbacks on the main thread, so the flag and
        // cached-field updates below happen there.
        mBackendService!!.getApplicationConfigCall().enqueue(object : Callback<ApplicationConfig> {
            override fun onResponse(call: Call<ApplicationConfig>, response: Response<ApplicationConfig>) {
                // The flag is cleared before the listeners run, so a listener that calls
                // requestAppConfig again starts a fresh request instead of being ignored.
                isAppConfigRequested = false
                if (response.isSuccessful) {
                    mAppConfig = FulfillmentHelper.map(AppConfig::class.java, response.body()!!, mGson!!) as AppConfig
                    // The positive check keeps the resource default when the config sends zero, so
                    // the batching in requestIssues still advances.
                    if (mAppConfig!!.max_issue_request_size > 0) {
                        mMaxIssueRequestSize = mAppConfig!!.max_issue_request_size
                    }
                    isAppConfigReceived = true
                } else {
                    // A non-2xx status goes through onFailure with an IOException made here, so
                    // both outcomes clear the cache and alert the same way; the return stops
                    // listeners from being alerted twice.
                    onFailure(call, IOException("Non success response"))
                    return
                }
                // Listeners are alerted before removal so that the caller's own listener receives
                // this result.
                alertAppConfigRequestListeners()
                if (listener != null) {
                    mAppConfigReceivedListeners.remove(listener)
                }
            }

            override fun onFailure(call: Call<ApplicationConfig>, throwable: Throwable) {
                isAppConfigRequested = false
                // A failure clears the cached config, but isAppConfigReceived keeps its earlier
                // value.
                mAppConfig = null
                alertAppConfigRequestListeners()
                if (listener != null) {
                    mAppConfigReceivedListeners.remove(listener)
                }
            }
        })
    }

    /**
     * Requests the user session for accessibility.
     *
     * @return An observable request for the user session object
     */
    fun requestCheckAccess(): Observable<CheckAccess>? {
        // Maps the fulfillment-kit model to the local CheckAccess and caches it when it emits;
        // listeners are not alerted, and an error leaves mCheckAccess unchanged.
        return this.mBackendService!!.getAccessRevoked().map(object : Func1<com.alvavex.fulfillmentkit.model.CheckAccess, CheckAccess> {
            override fun call(checkAccess: com.alvavex.fulfillmentkit.model.CheckAccess): CheckAccess {
                return FulfillmentHelper.map(CheckAccess::class.java, checkAccess, mGson!!) as CheckAccess
            }
        }).map(object : Func1<CheckAccess, CheckAccess> {
            override fun call(checkAccess: CheckAccess): CheckAccess {
                mCheckAccess = checkAccess
                return checkAccess
            }
        })
    }

    /**
     * Requests check access. The listener is called once the request completes and is removed afterwards.
     *
     * @param listener to callback
     */
    fun requestCheckAccess(listener: Listeners.CheckAccessRequestListener?) {
        // Same join-or-start pattern as requestAppConfig: joiners are notified, and only the
        // starter's listener is removed afterwards.
        if (listener != null) {
            mCheckAccessReceivedListeners.add(listener)
        }
        if (isCheckAccessRequested) {
            return
        }
        this.isCheckAccessRequested = true
        mBackendService!!.getAccessRevokedCall().enqueue(object : Callback<com.alvavex.fulfillmentkit.model.CheckAccess> {
            override fun onResponse(call: Call<com.alvavex.fulfillmentkit.model.CheckAccess>, response: Response<com.alvavex.fulfillmentkit.model.CheckAccess>) {
                isCheckAccessRequested = false
                if (response.isSuccessful) {
                    mCheckAccess = FulfillmentHelper.map(CheckAccess::class.java, response.body()!!, mGson!!) as CheckAccess
                } else {
                    // A non-2xx status is routed into onFailure, so mCheckAccess becomes null and
                    // the listeners are alerted once.
                    onFailure(call, IOException("Non success response"))
                    return
                }
                alertCheckAccessRequestListeners()
                if (listener != null) {
                    mCheckAccessReceivedListeners.remove(listener)
                }
            }

            override fun onFailure(call: Call<com.alvavex.fulfillmentkit.model.CheckAccess>, throwable: Throwable) {
                isCheckAccessRequested = false
                mCheckAccess = null
                alertCheckAccessRequestListeners()
                if (listener != null) {
                    mCheckAccessReceivedListeners.remove(listener)
                }
            }
        })
    }


    /**
     * Requests the folders.
     *
     * @return An observable request for the folders object
     */
    fun requestFolders(): Observable<Folders> {
        // Maps and caches the folders when they emit; this path does not alert listeners.
        return mBackendService!!.getFolders().map(object : Func1<com.alvavex.fulfillmentkit.model.Folders, Folders> {
            override fun call(folders: com.alvavex.fulfillmentkit.model.Folders): Folders {
                return FulfillmentHelper.map(Folders::class.java, folders, mGson!!) as Folders
            }
        }).map(object : Func1<Folders, Folders> {
            override fun call(folders: Folders): Folders {
                mFolders = folders
                return folders
            }
        })
    }

    /**
     * Requests the folders. The listener is called once the request completes and is removed afterwards.
     *
     * @param listener to callback
     */
    fun requestFolders(listener: Listeners.FoldersRequestListener?) {
        // Same join-or-start pattern as requestAppConfig and requestCheckAccess, using
        // isFoldersRequested.
        if (listener != null) {
            mFoldersReceivedListeners.add(listener)
        }
        if (isFoldersRequested) {
            return
        }
        this.isFoldersRequested = true
        mBackendService!!.getFoldersCall().enqueue(object : Callback<com.alvavex.fulfillmentkit.model.Folders> {
            override fun onResponse(call: Call<com.alvavex.fulfillmentkit.model.Folders>, response: Response<com.alvavex.fulfillmentkit.model.Folders>) {
                isFoldersRequested = false
                if (response.isSuccessful) {
                    mFolders = FulfillmentHelper.map(Folders::class.java, response.body()!!, mGson!!) as Folders
                } else {
                    // A non-2xx status is routed into onFailure, so mFolders becomes null and the
                    // listeners are alerted once.
                    onFailure(call, IOException("Non success response"))
                    return
                }
                alertFoldersRequestListeners()
                if (listener != null) {
                    mFoldersReceivedListeners.remove(listener)
                }
            }

            override fun onFailure(call: Call<com.alvavex.fulfillmentkit.model.Folders>, throwable: Throwable) {
                isFoldersRequested = false
                mFolders = null
                alertFoldersRequestListeners()
                if (listener != null) {
                    mFoldersReceivedListeners.remove(listener)
                }
            }
        })
    }

    /**
     * Request issues.
     *
     * @param issueIds ids of the issues to request
     * @return An observable request for the issues
     */
    fun requestIssues(issueIds: List<Long>): Observable<List<ServicePlusIssue>> {
        // Sends every id in a single comma-joined request, with no batching unlike the listener
        // form. The result keeps the order in which the backend collection iterates and is not
        // cached.
        return mBackendService!!.getIssues(FulfillmentKitUtil.getCommaSeparatedList(issueIds))
            .map(object : Func1<Collection<Issue>, List<ServicePlusIssue>> {
                override fun call(issues: Collection<Issue>): List<ServicePlusIssue> {
                    val issueList = ArrayList<ServicePlusIssue>(issues.size)
                    for (issue in issues) {
                        issueList.add(
                            FulfillmentHelper.map(
                                ServicePlusIssue::class.java,
                                issue,
                                mGson!!
                            ) as ServicePlusIssue
                        )
                    }
                    return issueList
                }
            })
    }

    /**
     * Request issues.
     *
     * @param issueIds ids of the issues to request
     * @param listener to call with the result
     */
    fun requestIssues(issueIds: List<Long>, listener: Listeners.IssueRequestListener) {
        // An empty list fails at once, which also keeps partIssueIds[0] below from being read on
        // an empty list.
        if (issueIds.size == 0) {
            listener.onRequestFail()
            return
        }

        // split the ids into requests of at most mMaxIssueRequestSize issues
        val partIssueIds = ArrayList<List<Long>>()

        // Trace with 5 ids and a batch size of 2: i=0 gives j=2 and batch [0,2); i=2 gives j=4 and
        // batch [2,4); i=4 gives j=4+min(2,1)=5 and batch [4,5); then i becomes 6 and the loop
        // stops, leaving three batches.
        var i = 0
        var j = -1
        while (i < issueIds.size) {
            j = i + Math.min(mMaxIssueRequestSize, issueIds.size - i)
            partIssueIds.add(issueIds.subList(i, j))
            i += mMaxIssueRequestSize
        }

        // The first batch's mapper gets 1 and every later one gets 0. concatWith subscribes to the
        // batches one after another, so each request starts only after the previous one completes,
        // results arrive in batch order, and any error ends the whole chain.
        var observable = mBackendService!!.getIssues(FulfillmentKitUtil.getCommaSeparatedList(partIssueIds[0]))
            .map(IssuePartitionMapper(1, this@FulfillmentService))
        var k = 1
        while (k < partIssueIds.size) {
            observable = observable.concatWith(
                mBackendService!!.getIssues(FulfillmentKitUtil.getCommaSeparatedList(partIssueIds[k]))
                    .map(IssuePartitionMapper(0, this@FulfillmentService))
            )
            ++k
        }

        // The accumulator is sized for every id and handed to the subscriber. The requests run on
        // the io scheduler and their results are delivered on the main thread.
        val issues = ArrayList<ServicePlusIssue>(issueIds.size)
        observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RequestIssuesSubscriber(listener, issues))
    }

    /**
     * Request subscriptions.
     *
     * @param subscriptions List of subscription ids to retrieve data for
     * @return An observable request for the subscription object
     */

    fun requestSubscriptions(subscriptions: List<Long>): Observable<List<ServicePlusSubscription>> {
        // One comma-joined request converted entry by entry into local pojos; nothing is cached.
        return mBackendService!!.getSubscriptions(
            FulfillmentKitUtil.getCommaSeparatedList(
                subscriptions
            )
        ).map(object :
            Func1<Collection<com.alvavex.fulfillmentkit.model.Subscription>, List<ServicePlusSubscription>> {
            override fun call(subscriptionCollection: Collection<com.alvavex.fulfillmentkit.model.Subscription>): List<ServicePlusSubscription> {
                val map = ArrayList<ServicePlusSubscription>(subscriptionCollection.size)
                for (subscription in subscriptionCollection) {
                    map.add(
                        FulfillmentHelper.map(
                            ServicePlusSubscription::class.java,
                            subscription,
                            mGson!!
                        ) as ServicePlusSubscription
                    )
                }
                return map
            }
        })
    }

    fun requestSubscriptions(subscriptions: List<Long>, listener: Listeners.SubscriptionRequestListener) {
        // An empty id list fails synchronously without a network call.
        if (subscriptions.size == 0) {
            listener.onRequestFail()
            return
        }

        // A successful body is converted in backend order before onRequestSuccess; a non-2xx
        // status and a transport failure both end in onRequestFail.
        mBackendService!!.getSubscriptionsCall(FulfillmentKitUtil.getCommaSeparatedList(subscriptions)).enqueue(object : Callback<Collection<com.alvavex.fulfillmentkit.model.Subscription>> {
            override fun onResponse(call: Call<Collection<com.alvavex.fulfillmentkit.model.Subscription>>, response: Response<Collection<com.alvavex.fulfillmentkit.model.Subscription>>) {
                if (response.isSuccessful) {
                    val subscriptions = response.body()
                    val map = ArrayList<ServicePlusSubscription>(subscriptions!!.size)

                    for (subscription in subscriptions) {
                        map.add(
                            FulfillmentHelper.map(
                                ServicePlusSubscription::class.java,
                                subscription,
                                mGson!!
                            ) as ServicePlusSubscription
                        )
                    }
                    listener.onRequestSuccess(map)
                } else {
                    listener.onRequestFail()
                }
            }

            override fun onFailure(call: Call<Collection<com.alvavex.fulfillmentkit.model.Subscription>>, throwable: Throwable) {
                listener.onRequestFail()
            }
        })
    }

    /**
     * Requests all available issues of the library.
     *
     * @param listener to call with the result
     */
    fun requestAvailableIssues(listener: Listeners.IssueRequestListener) {
        // Fails while no library is cached. An empty available_issues list reaches requestIssues
        // and fails there through its empty check.
        if (mLibrary == null) {
            listener.onRequestFail()
            return
        }

        val availableIssues = mLibrary!!.available_issues!!
        requestIssues(availableIssues, listener)
    }

    /**
     * Requests all available subscriptions of the library.
     *
     * @param listener to call with the result
     */
    fun requestAvailableSubscriptions(listener: Listeners.SubscriptionRequestListener) {
        // Checks for an empty list here, before requestSubscriptions, which would also reject it.
        if (mLibrary == null) {
            listener.onRequestFail()
            return
        }

        if (mLibrary!!.available_subscription_products!!.isEmpty()) {
            listener.onRequestFail()
            return
        }

        val availableSubscriptions = mLibrary!!.available_subscription_products!!
        requestSubscriptions(availableSubscriptions, listener)
    }

    /**
     * Requests the ACTIVE subscriptions of the library.
     *
     * @param listener to call with the result
     */
    fun requestActiveSubscriptions(listener: Listeners.SubscriptionRequestListener) {
        // Uses the library's active subscription products; with no library or an empty list the
        // listener fails without a request.
        if (mLibrary == null) {
            listener.onRequestFail()
            return
        }

        if (mLibrary!!.activeSubscriptionProducts.isEmpty()) {
            listener.onRequestFail()
            return
        }

        val activeSubscriptions = mLibrary!!.activeSubscriptionProducts
        requestSubscriptions(activeSubscriptions, listener)
    }

    /**
     * Requests library information such as ACTIVE subscriptions, purchased issues etc.
     *
     * @param listener   to call when the request completed
     * @param allowCache to return cached library or not
     */
    fun requestLibrary(listener: Listeners.RequestLibraryListener, allowCache: Boolean) {
        // While a library request of either kind is pending, this returns without ever calling the
        // new listener.
        if (this.isLibraryRequested) {
            return
        }

        this.isLibraryRequested = true

        // Drop the cached issue responses unless the cache is allowed
        if (!allowCache) {
            // Drops cached responses whose URL matches the API base followed by issues/.*, so
            // later issue requests go to the network. cache()!! relies on the Cache that onCreate
            // configures. The purge runs synchronously before the library request is enqueued.
            FulfillmentKitUtil.removeDataFromHttpCache(mOkHttpClient!!.cache()!!,
                getString(R.string.service_plus_url) + resources.getString(R.string.brand_api_version) + "/" + "issues/.*")
        }

        // The session token may be null here; the request is sent either way.
        this.mBackendService!!.getLibraryCall(this.mSessionToken).enqueue(object : Callback<com.alvavex.fulfillmentkit.model.Library> {
            override fun onResponse(call: Call<com.alvavex.fulfillmentkit.model.Library>, response: Response<com.alvavex.fulfillmentkit.model.Library>) {

                isLibraryRequested = false

                if (response.isSuccessful) {
                    // mLibrary is assigned before the listener runs, so the listener can read the
                    // same stripped library back from the service.
                    mLibrary = FulfillmentHelper.map(Library::class.java, response.body()!!, mGson!!) as Library
                    mLibrary = removeExpiredProducts(mLibrary!!)
                    listener.onResult(mLibrary)
                } else {
                    // A non-2xx status gives the listener null but leaves mLibrary unchanged.
                    listener.onResult(null)
                }
            }

            // Here the listener runs before the flag is cleared, so a requestLibrary call made
            // from inside onResult returns at once.
            override fun onFailure(call: Call<com.alvavex.fulfillmentkit.model.Library>, throwable: Throwable) {

                listener.onResult(null)
                isLibraryRequested = false
            }
        })
    }

    /**
     * Shares isLibraryRequested with requestLibrary, so a role request and a session request are
     * never pending together. It does not purge the HTTP cache.
     */
    fun requestLibraryRole(listener: Listeners.RequestLibraryListener, role: String?) {
        if (this.isLibraryRequested) {
            return
        }

        this.isLibraryRequested = true

        this.mBackendService!!.getLibraryRoleCall(role).enqueue(object : Callback<com.alvavex.fulfillmentkit.model.Library> {
            override fun onResponse(call: Call<com.alvavex.fulfillmentkit.model.Library>, response: Response<com.alvavex.fulfillmentkit.model.Library>) {

                isLibraryRequested = false

                if (response.isSuccessful) {
                    mLibrary = FulfillmentHelper.map(Library::class.java, response.body()!!, mGson!!) as Library
                    mLibrary = removeExpiredProducts(mLibrary!!)
                    listener.onResult(mLibrary)
                } else {
                    listener.onResult(null)
                }
            }

            override fun onFailure(call: Call<com.alvavex.fulfillmentkit.model.Library>, throwable: Throwable) {
                listener.onResult(null)
                isLibraryRequested = false
            }
        })
    }

    /**
     * Requests library information such as ACTIVE subscriptions, purchased issues etc.
     *
     * @return The Library
     */
    fun requestLibrary(): Observable<Library> = this.mBackendService!!.getLibrary(this.mSessionToken!!).map(object : Func1<com.alvavex.fulfillmentkit.model.Library, Library> {
        // Requires a non-null session token: the !! above throws before any request is built when
        // none is set.
        override fun call(library: com.alvavex.fulfillmentkit.model.Library): Library {
            return FulfillmentHelper.map(Library::class.java, library, mGson!!) as Library
        }
    }).map(object : Func1<Library, Library> {
        // Caches and strips expired products as a side effect of emission; removeExpiredProducts
        // edits the same library object and returns it.
        override fun call(library: Library): Library {
            mLibrary = library
            mLibrary = removeExpiredProducts(library)
            return mLibrary!!
        }
    })

    /**
     * Takes the role-based request when OAuth is on and a role is set; otherwise it takes the
     * session request with the cache disallowed, which purges the stored issue responses. Both
     * listeners assign the result, so a failed request sets mLibrary to null.
     */
    fun requestLibraryUpdate() {
        if (mOAuthEnabled && mUserRole != null) {
            requestLibraryRole(object : Listeners.RequestLibraryListener {
                override fun onResult(library: Library?) {
                    mLibrary = library
                }
            }, mUserRole)
        } else {
            requestLibrary(object : Listeners.RequestLibraryListener {
                override fun onResult(library: Library?) {
                    mLibrary = library
                }
            }, false)
        }
    }

    /**
     * Enqueues the download of an issue and returns its download id
     *
     * @param contentUrl the content file url
     * @param issueId    the issue id
     * @param title      the issue title
     * @return the download id
     */
    fun requestIssueDownload(contentUrl: String, issueId: Long, title: String): Long {

        // With token abc, a contentUrl of .../file becomes .../file?session_token=abc; with no
        // token the URL stays unchanged.
        val downloadUrl = StringBuilder()
            .append(contentUrl)
            .append(
                    if (this.mSessionToken != null) {
                        StringBuilder().append("?session_token=").append(this.mSessionToken!!).toString()
                    } else {
                        ""
                    })
            .toString()

        // start http request to download file
        val downloadRequest = DownloadManager.Request(Uri.parse(downloadUrl))
        // The issue id names the file: id 42 gives 42.mib.
        val issueIdString = StringBuilder().append(issueId).append(".mib").toString()

        // The download carries the same user agent that the API calls send through the
        // interceptor.
        downloadRequest.addRequestHeader("User-agent", this.userAgent)
        // The mounted-storage destination resolves inside storagePath, for example
        // Downloads/my_issues/42.mib. The fallback writes into the cache folder, not storagePath.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            downloadRequest.setDestinationInExternalFilesDir(
                applicationContext,
                Environment.DIRECTORY_DOWNLOADS,
                StringBuilder().append(ISSUE_PATH).append(File.separator).append(issueIdString).toString()
            )
        } else {
            downloadRequest.setDestinationUri(Uri.fromFile(File(this.mCacheFilesPath + File.separator + issueIdString)))
        }
        // The description and the brand-name title appear in the system download notification.
        downloadRequest.setDescription("Downloading $title")
        downloadRequest.setTitle(this.mBrandName)

        // get download service and enqueue file
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The system DownloadManager performs the download, independent of this service's
        // lifetime; the returned id identifies it in later DownloadManager queries and broadcasts.
        return manager.enqueue(downloadRequest)
    }

    /**
     * Saves a MibId (a unique ID of the MIB) to file to local storage
     *
     * @param mibId The mibId
     */
    fun saveMibId(productId: String, mibId: String) {
        // Writes the mibId as UTF-8 to storagePath/productId/mib_id.txt and replaces any earlier
        // content. Because storagePath ends in a separator, product 7 maps to .../my_issues/7.
        // That folder must already exist, or outputStream throws FileNotFoundException.
        val storagePath = this.storagePath
        val dir = storagePath + productId
        val file = File(dir, "mib_id.txt")
        file.outputStream().bufferedWriter(Charsets.UTF_8).use {
            it.write(mibId)
        }
    }

    /**
     * Blocking. It fetches a new token when none is stored, when expires_in is 0, or when the
     * current time in milliseconds is past expires_in, so expires_in is compared as an absolute
     * millisecond timestamp.
     */
    @Throws(IOException::class)
    fun authToken() {
        if (SharedPrefManager.getInstance(this).auth.access_token == null) {
            saveAuthToken()
        } else {
            val currentMillis = System.currentTimeMillis()
            if (SharedPrefManager.getInstance(this).auth.expires_in == 0L ||
                currentMillis > SharedPrefManager.getInstance(this).auth.expires_in) {
                saveAuthToken()
            }
        }
    }

    /**
     * Performs a blocking refresh_token grant against the Google accounts service. On success it
     * stores the new Auth through SharedPrefManager, using the static service's context. An
     * unsuccessful response leaves the stored auth as it was.
     */
    @Throws(IOException::class)
    private fun saveAuthToken() {
        val tokenService = ApiUtils.getAPIService("https://accounts.google.com/", null)
        val call = tokenService.accessToken(
                "refresh_token",
            "YOUR_GOOGLE_CLIENT_ID",
            "YOUR_GOOGLE_REFRESH_TOKEN")

        val response = call.execute()
        if (response.isSuccessful) {
            // expires_in!! throws when the response body lacks that field or is missing.
            val auth = Auth(response.body()?.access_token, response.body()?.expires_in!!)
            service?.applicationContext?.let { SharedPrefManager.getInstance(it).saveAuth(auth) }
        }
    }

    companion object {

        private val LOG_TAG = FulfillmentService::class.java.simpleName

        /**
         * onCreate sets it and onDestroy clears it; only this class can assign it.
         */
        var service: FulfillmentService? = null
            private set

        /** The `service` property in the getter form that many callers use. */
        @JvmName("getServiceOrNull")
        fun getService(): FulfillmentService? = service

        /* subdirectory where to store issues */
        private val ISSUE_PATH = "my_issues"

        /**
         * Subfolder name for both the OkHttp cache and the fallback download destination.
         */
        private val CACHE_PATH = "cache"

        @JvmField
        val PURCHASE = "issue" //todo what values can this be?
        @JvmField
        val SUBSCRIPTION = "subscription"

        /**
         * One private preferences file holds the session token, role, OAuth flag, user agent and
         * app id.
         */
        private val PREFS_FILE = "FulfillmentService"
        private val SESSION_TOKEN_KEY = "session_token_key"
        private val USER_ROLE = "user_role"
        private val OAUTH_ENABLED = "oauth_enabled"

        /**
         * Preference key under which deviceId_2 keeps the first device id it reads.
         */
        private val APP_UUID = "app_uuid"

        /**
         * Returns the time difference between a specific time and now as Unix time.
         *
         * @param timeString String representation of a time (yyyy-MM-dd'T'HH:mm:ss'Z', UTC)
         * @return the time difference between now and the given time as Unix time
         */
        @Throws(ParseException::class)
        private fun getTimeDifferenceToNow(timeString: String): Long {
            // The quoted 'Z' is matched as literal text, so the zone comes from the UTC setting
            // below. A time one hour ahead gives about 3,600,000, a past time gives a negative
            // result, and an empty string throws ParseException.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val time = sdf.parse(timeString)

            return time.time - System.currentTimeMillis()
        }

        /* remove expired products from the library if the local check confirms it */
        private fun removeExpiredProducts(library: Library): Library {

            // The library is edited in place and returned as the same instance; a null expired
            // list leaves it untouched.
            if (library.expiredProducts == null) {
                // No expired products
                return library
            }

            for (decPublicationProductId in library.expiredProducts!!) {
                try {
                    // A missing expiry date becomes an empty string, which fails to parse, so that
                    // product is removed through the catch branch.
                    val timeDiffToNow = getTimeDifferenceToNow(library.getExpiredProductExpiryDate(decPublicationProductId.toLong()) ?: "")
                    // A negative difference means the expiry time is already past; zero or more
                    // keeps the product.
                    if (timeDiffToNow < 0) {
                        // The product has actually expired, remove it
                        library.available_issues!!.remove(decPublicationProductId.toLong())

                        library.entitlements!!.remove(decPublicationProductId.toLong())
                    }
                } catch (pe: ParseException) {
                    // we could not determine the exact lifespan of the product, to be safe we assume it is expired
                    library.available_issues!!.remove(decPublicationProductId.toLong())
                    library.entitlements!!.remove(decPublicationProductId.toLong())
                }

            }

            return library
        }
    }

    /**
     * Produces brandId version (market WxH DPIppi; Android release; lang_country; brandId;
     * version; deviceId; apiKey). The width is always taken from the long edge: a portrait
     * 1080x1920 screen reports 1920x1080, as in landscape.
     */
    internal fun createUserAgent(brandId: String, apiKey: String): String {
        val version = versionName
        // For example, en and US give en_US; a locale without a country gives en_.
        val locale = Locale.getDefault().language + "_" + Locale.getDefault().country
        val builder = StringBuilder()
        builder.append(brandId).append(' ').append(version).append(" (")

        val metrics = resources.displayMetrics
        val orientation = resources.configuration.orientation
        val width = if (orientation == Configuration.ORIENTATION_LANDSCAPE) metrics.widthPixels else metrics.heightPixels
        val height = if (orientation == Configuration.ORIENTATION_LANDSCAPE) metrics.heightPixels else metrics.widthPixels

        // xdpi is truncated, not rounded: 403.9 becomes 403ppi.
        builder.append(marketName).append(' ').append(width).append('x').append(height).append(' ').append(metrics.xdpi.toInt()).append("ppi").append(';')
        builder.append(" Android ")
            .append(Build.VERSION.RELEASE)
            .append("; ")
            .append(locale)
            .append("; ")
        builder.append(brandId)
            .append("; ")
            .append(version)
            .append("; ")
            .append(deviceId_2).append("; ").append(apiKey).append(')')
        return builder.toString()
    }

    internal val marketName: String
        get() {
            // The resource flags come first, Amazon before Google. Only when neither is set does
            // the manufacturer check apply, and Android is the fallback.
            return if (resources.getBoolean(R.bool.store_amazon)) {
                "Amazon"
            } else if (resources.getBoolean(R.bool.store_google)) {
                "GooglePlay"
            } else if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
                "Amazon"
            } else {
                "Android"
            }
        }

    internal val versionName: String
        get() {
            val packageManager = packageManager
            val packageName = applicationInfo.packageName
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                // The lookup uses flags 0, so only basic package info is read; a
                // NameNotFoundException falls back to 0.1.
                return packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                return "0.1" // default fallback
            }

        }

    /**
     * Returns the stored app id. If none is stored yet, Settings.Secure.ANDROID_ID is stored and returned.
     */
    /** deviceId_2 under the name callers read (JVM name kept apart from Context.getDeviceId()). */
    val deviceId: String?
        @JvmName("getAppDeviceId") get() = deviceId_2

    /**
     * The first read copies Settings.Secure.ANDROID_ID into preferences under APP_UUID, and later
     * reads return that stored copy, so the id stays fixed even if ANDROID_ID changes. If
     * ANDROID_ID is null, putString(null) removes the key, so the lookup repeats on every read.
     */
    val deviceId_2: String?
        get() {
            var uniqueId: String? = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(APP_UUID, null)
            if (uniqueId == null) {
                uniqueId = Settings.Secure.getString(contentResolver,
                        Settings.Secure.ANDROID_ID)
                getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(APP_UUID, uniqueId).apply()
            }
            return uniqueId
        }
}
