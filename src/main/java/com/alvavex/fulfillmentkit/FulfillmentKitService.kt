/*
 * Runs as a bound Android service that gives clients the backend API as RxJava Observables.
 * onCreate reads the API key, brand id and base URL from manifest metadata, then builds the HTTP
 * client, a Gson instance, a file cache and the FulfillmentKit backend. The read calls for
 * categories, config, library, subscriptions and issues store each network result in the cache. On
 * an IOException they emit the cached copy instead, and other errors pass through. The purchase
 * and registration calls forward to FulfillmentKit unchanged. requestIssues works only after
 * requestApplicationConfig has succeeded over the network, because that success sets the batch
 * size.
 */
package com.alvavex.fulfillmentkit

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.cache.FulfillmentKitCache
import com.alvavex.fulfillmentkit.cache.FulfillmentKitFileCache
import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Banner
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.fulfillmentkit.util.BannerTypeAdapter
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import com.alvavex.fulfillmentkit.util.UserAgentInterceptor
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import org.apache.commons.io.FileUtils
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1

class FulfillmentKitService : Service() {
    /**
     * Set to a FulfillmentKitFileCache in onCreate. The read methods dereference it with !!, so it
     * must be non-null whenever they run.
     */
    private var mCache: FulfillmentKitCache? = null
    private var mFulfillmentKit: FulfillmentKit? = null
    private val mBinder = FulfillmentKitBinder()
    /**
     * Stays -1 until a network config response arrives. A config taken from the cache does not set
     * it, because doOnNext sits before onErrorResumeNext.
     */
    private var mMaxIssueRequestSize = -1

    fun getCache(): FulfillmentKitCache? {
        return mCache
    }

    fun setCache(value: FulfillmentKitCache?) {
        // The old cache is cleared only when a different instance replaces it. Passing the current
        // instance again keeps its data.
        if (mCache != null && mCache !== value) {
            mCache!!.clear()
        }

        mCache = value
    }

    /** Hands a bound client's session token to the kit, for notifyDownloadComplete and requestLibrary. */
    fun setSessionToken(value: String?) {
        // Needs onCreate to have run first, because mFulfillmentKit is created there and
        // dereferenced with !!.
        mFulfillmentKit!!.sessionToken = value
    }

    override fun onBind(intent: Intent): IBinder {
        // Every bind returns the same binder, so all clients in the process share one service
        // instance.
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()
        if (sDebug) {
            Log.d(LOG_TAG, "onCreate")
        }

        val pm = packageManager

        var apiKey: String? = null
        var brandId: String? = null
        var baseUrl: String? = null

        // These fallbacks stay in the user agent if the package lookup throws
        // NameNotFoundException.
        var appVersion = "n/a"
        var versionCode = -1
        try {
            val info = pm.getApplicationInfo(applicationContext.packageName,
                PackageManager.GET_META_DATA)
            if (info.metaData != null) {
                apiKey = info.metaData.getString(ALVAVEX_API_KEY)
                brandId = info.metaData.getString(ALVAVEX_BRAND_ID)
                baseUrl = info.metaData.getString(ALVAVEX_API_URL)
            }

            val packageInfo = pm.getPackageInfo(packageName, 0)
            appVersion = packageInfo.versionName
            // On API 28 and above, the long version code is narrowed to Int, which drops its high
            // bits.
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            Log.e(LOG_TAG, "Unable to get application info", ex)
        }

        // A failed lookup also leaves these null. The service then throws and fails to start, so
        // no later method runs without a backend.
        if (apiKey == null || brandId == null || baseUrl == null) {
            throw IllegalStateException(ALVAVEX_API_KEY + ", " + ALVAVEX_API_URL + ", and " + ALVAVEX_BRAND_ID + " must be in manifest metadata")
        }

        val userAgent = FulfillmentKitUtil.getUserAgent(
            this,
            brandId,
            apiKey,
            appVersion,
            versionCode,
            FulfillmentKitUtil.getDeviceId(this),
            "GooglePlay")

        if (sDebug) {
            Log.d(LOG_TAG, "user-agent: $userAgent")
        }

        // The OkHttp response cache uses the service's own cacheDir property. The local cacheDir
        // below is declared after this line and shadows that property from then on.
        val cacheSize = (1024 * 1024).toLong() // 1 MB
        val client = OkHttpClient.Builder()
            .cache(Cache(cacheDir, cacheSize))
            .readTimeout(30L, TimeUnit.SECONDS)
            .connectTimeout(30L, TimeUnit.SECONDS)
            .addInterceptor(UserAgentInterceptor(userAgent)).build()
        // This one Gson is used by both the Retrofit converter and the file cache, so cached JSON
        // is read and written with the same Banner adapter.
        val gson = GsonBuilder().registerTypeAdapter(Banner::class.java, BannerTypeAdapter().nullSafe()).create()
        val cacheDir = File(this.cacheDir, "FulfillmentKit/")
        try {
            // If the directory cannot be created, the error is only logged. The file cache is
            // still built on that path.
            FileUtils.forceMkdir(cacheDir)
        } catch (ex: IOException) {
            Log.e(LOG_TAG, "Unable to create cache directory", ex)
        }

        mCache = FulfillmentKitFileCache(cacheDir, gson)

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson)).build()
        val backendService = retrofit.create(BackendService::class.java)
        mFulfillmentKit = FulfillmentKit(backendService)
    }

    fun cancelGoogleSubscription(id: String): Observable<Response<Void>> {
        return mFulfillmentKit!!.cancelGoogleSubscription(id)
    }

    fun getCategories(): Observable<Categories> {
        // Only an IOException falls back to cached categories. HTTP or parse errors reach the
        // subscriber unchanged.
        return mFulfillmentKit!!.getCategories().doOnNext { response -> mCache!!.putCategories(response) }
            .onErrorResumeNext { throwable ->
                if (sDebug) {
                    Log.d(LOG_TAG, "Unable to get library from network, using cache", throwable)
                }

                if (throwable is IOException) {
                    return@onErrorResumeNext mCache!!.categories
                }

                return@onErrorResumeNext Observable.error<Categories>(throwable)
            }
    }

    fun notifyDownloadComplete(issueId: Long, mibId: Int): Observable<Response<Void>> {
        return mFulfillmentKit!!.notifyDownloadComplete(issueId, mibId)
    }

    fun requestApplicationConfig(): Observable<ApplicationConfig> {
        // The network request runs once per returned Observable even with several subscribers. The
        // doOnNext below is downstream of this, so it runs for each subscriber.
        return mFulfillmentKit!!.requestApplicationConfig()
            .cache(1)
            .doOnNext { response ->
                mMaxIssueRequestSize = response.max_issue_request_size
                mCache!!.putApplicationConfig(response)
            }
            .onErrorResumeNext { throwable ->
                if (sDebug) {
                    Log.d(LOG_TAG, "Unable to get config from network, using cache", throwable)
                }

                if (throwable is IOException) {
                    return@onErrorResumeNext mCache!!.applicationConfig
                }

                return@onErrorResumeNext Observable.error<ApplicationConfig>(throwable)
            }
    }

    fun requestIssues(ids: Collection<Long>): Observable<Collection<Issue>> {
        // Copies the collection into a list in iteration order, so the batching overload can take
        // subLists of it.
        val idList = Collections.list(Collections.enumeration(ids))
        return requestIssues(idList)
    }

    fun requestLibrary(): Observable<Library> {
        return mFulfillmentKit!!.requestLibrary().doOnNext { response -> mCache!!.putLibrary(response) }
            .onErrorResumeNext { throwable ->
                if (sDebug) {
                    Log.d(LOG_TAG, "Unable to get library from network, using cache", throwable)
                }

                if (throwable is IOException) {
                    // The fallback emits whatever library the cache last stored through the
                    // doOnNext above.
                    return@onErrorResumeNext mCache!!.library
                }

                return@onErrorResumeNext Observable.error<Library>(throwable)
            }
    }

    fun requestSubscriptions(ids: Collection<Long>): Observable<Collection<Subscription>> {
        return mFulfillmentKit!!.requestSubscriptions(ids).doOnNext { response ->
            mCache!!.putSubscriptions(response)
        }.onErrorResumeNext { throwable ->
            if (sDebug) {
                Log.d(LOG_TAG, "Unable to get issues from network, using cache", throwable)
            }

            if (throwable is IOException) {
                // The fallback reads from the cache only the subscriptions whose ids were
                // requested.
                return@onErrorResumeNext mCache!!.getSubscriptions(ids)
            }

            return@onErrorResumeNext Observable.error<Collection<Subscription>>(throwable)
        }
    }

    fun updateAmazonPurchases(base64Updates: String): Observable<Response<Void>> {
        return mFulfillmentKit!!.updateAmazonPurchases(base64Updates)
    }

    fun updateRegistrationId(registrationId: String): Observable<Response<Void>> {
        return mFulfillmentKit!!.updateRegistrationId(registrationId)
    }

    fun verifyAmazonIssuePurchase(
        sku: String,
        base64Receipt: String
    ): Observable<Response<Void>> {
        return mFulfillmentKit!!.verifyAmazonIssuePurchase(sku, base64Receipt)
    }

    fun verifyAmazonSubscriptionPurchase(
        sku: String,
        base64Receipt: String
    ): Observable<Response<Void>> {
        return mFulfillmentKit!!.verifyAmazonSubscriptionPurchase(sku, base64Receipt)
    }

    fun verifyGooglePurchase(
        type: String,
        signedData: String,
        signature: String
    ): Observable<Response<Void>> {
        return mFulfillmentKit!!.verifyGooglePurchase(type, signedData, signature)
    }

    fun requestIssues(ids: List<Long>): Observable<Collection<Issue>> {
        // Fails fast until a network config has supplied a positive batch size. This also keeps
        // the partition loop below from dividing by zero or never advancing.
        if (mMaxIssueRequestSize <= 0) {
            return Observable.error<Collection<Issue>>(IllegalStateException("Invalid max_issue_request_size"))
        }

        if (ids.isEmpty()) {
            // An empty id list completes without emitting and makes no request.
            return Observable.empty<Collection<Issue>>()
        }

        // Split the ids into batches no larger than the server's maximum request size
        val partitions = ArrayList<List<Long>>((ids.size / mMaxIssueRequestSize) + 1)
        var index = 0
        while (index < ids.size) {
            partitions.add(ids.subList(index, index + Math.min(mMaxIssueRequestSize, ids.size - index)))
            index += mMaxIssueRequestSize
        }

        // One Action1 is shared by all batches. Each successful batch is written to the cache as
        // it arrives.
        val saveCallback = Action1<Collection<Issue>> { response -> mCache!!.putIssues(response) }

        // Built for each batch, so that a cache fallback looks up only that batch's ids.
        fun throwableCallback(batch: List<Long>) = Func1<Throwable, Observable<out Collection<Issue>>> { throwable ->
            if (sDebug) {
                Log.d(LOG_TAG, "Unable to get issues from network, using cache", throwable)
            }

            if (throwable is IOException) {
                return@Func1 mCache!!.getIssues(batch)
            }

            return@Func1 Observable.error<Collection<Issue>>(throwable)
        }

        // Each batch saves its own result to the cache and recovers from its own IOException. A
        // failed batch emits the cached issues for that batch only.
        var aggregateObservable = mFulfillmentKit!!.requestIssues(partitions[0]).doOnNext(saveCallback).onErrorResumeNext(throwableCallback(partitions[0]))
        var i = 1
        val n = partitions.size
        while (i < n) {
            val current = mFulfillmentKit!!.requestIssues(partitions[i])
            val combined = current.doOnNext(saveCallback).onErrorResumeNext(throwableCallback(partitions[i]))
            // Because every batch has its own onErrorResumeNext, an IOException in one batch does
            // not stop later batches. A non-IO error still ends the whole chain.
            aggregateObservable = aggregateObservable.concatWith(combined)
            i++
        }

        return aggregateObservable
    }

    inner class FulfillmentKitBinder : Binder() {
        /**
         * Gives in-process clients direct access to the service so they can call its methods.
         */
        val service: FulfillmentKitService
            get() = this@FulfillmentKitService
    }

    companion object {
        const val LOG_TAG = "FulfillmentKitService"
        const val ALVAVEX_API_KEY = "alvavex_api_key"
        const val ALVAVEX_API_URL = "alvavex_api_url"
        const val ALVAVEX_BRAND_ID = "alvavex_brand_id"
        @JvmField
        var sDebug = false

        /**
         * Changing it affects logging in all service instances from then on, including in
         * Observables that have already been built.
         */
        fun setDebug(debug: Boolean) {
            sDebug = debug
        }
    }
}
