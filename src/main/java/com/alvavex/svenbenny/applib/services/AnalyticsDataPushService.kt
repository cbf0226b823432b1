/*
 * Reads three tables of stored analytics events, turns them into one JSON object, posts it to a
 * backend and deletes the sent rows after an HTTP 200. onCreate builds the Retrofit client once.
 * onHandleWork then starts a chain in which each step starts the next from its callback:
 * fetchAppEvents, fetchIssueEvents, fetchVerticalEvents, pushData, deleteEventsPushed. The worker
 * thread waits on a CountDownLatch until finishWork is called, either after a fetch error, after a
 * failed or non-200 push, or after deletion. Section JSON lives in companion strings, and the
 * fetched lists are kept so the same rows can be deleted by occured_at.
 */
package com.alvavex.svenbenny.applib.services

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.JobIntentService
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.BackendService
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import com.alvavex.fulfillmentkit.util.UserAgentInterceptor
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.db.AppDatabase
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import io.reactivex.Observable
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CountDownLatch
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory

class AnalyticsDataPushService : JobIntentService() {

    private val LOG_TAG = AnalyticsDataPushService::class.java.simpleName
    internal lateinit var db: AppDatabase
    /**
     * Kept from the fetches so deleteEventsPushed removes the rows that went into the push,
     * matched by their occured_at value.
     */
    var appEventsList: List<AppEvents>? = null
    var issueEventsList: List<IssueEvents>? = null
    var verticalEventsList: List<VerticalEvents>? = null
    private var retrofit: Retrofit? = null
    var userAgent: String? = null
    /**
     * Set anew on each onHandleWork call. It is volatile because finishWork runs from main-thread
     * and IO-thread callbacks while the worker thread waits.
     */
    @Volatile
    private var workDone: CountDownLatch? = null

    /**
     * Releases the waiting onHandleWork. Does nothing while no latch has been set.
     */
    private fun finishWork() {
        workDone?.countDown()
    }

    companion object {
        const val UNIQUE_JOB_ID = 42
        /**
         * Each holds one section as `"key": [...],` or an empty string. Being in the companion,
         * they are shared by every instance and are combined by getJSONFormat().
         */
        var appEventsData: String = ""
        var issueEventsData: String = ""
        var verticalEventsData: String = ""

        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, AnalyticsDataPushService::class.java, UNIQUE_JOB_ID, intent)
        }

    }

    private val jsonString: Gson
        get() {
            return GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        }

    @SuppressLint("CheckResult")
    fun deleteEventsPushed() {
        // Runs on the IO scheduler. finishWork comes only after all three delete loops, so the job
        // stays open until they finish.
        Observable.just(db).subscribeOn(Schedulers.io())
            .subscribe(object : Consumer<AppDatabase> {
                override fun accept(appDataBase: AppDatabase) {
                    if (appEventsList != null) {
                        for (i in 0 until appEventsList!!.size) {
                            appDataBase.userDao().deleteDataFromAppEvents(appEventsList!![i].occured_at)
                        }
                    }
                    if (issueEventsList != null) {
                        for (i in 0 until issueEventsList!!.size) {
                            appDataBase.userDao().deleteDataFromIssueEvents(issueEventsList!![i].occured_at)
                        }
                    }
                    if (verticalEventsList != null) {
                        for (i in 0 until verticalEventsList!!.size) {
                            appDataBase.userDao().deleteDataFromVerticalEvents(verticalEventsList!![i].occured_at)
                        }
                    }
                    finishWork()
                }
            })
    }

    internal fun fetchAppEvents() {
        // The query runs on IO and its result arrives on the main thread, where the next fetch is
        // started.
        db.userDao().fetchAllAppEvents()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<List<AppEvents>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onSuccess(appEvents: List<AppEvents>) {
                    appEventsList = appEvents
                    // Example: an empty table serializes to "[]", which has length 2, so
                    // getJSONFormat returns "" and the section is left out of the push.
                    appEventsData = getJSONFormat("app_events", jsonString.toJson(appEvents))
                    fetchIssueEvents()
                }

                override fun onError(e: Throwable) {
                    // An error ends the job here, with no push and no reads of the later tables.
                    finishWork()
                }
            })
    }

    internal fun fetchIssueEvents() {
        db.userDao().fetchAllIssueEvents()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<List<IssueEvents>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onSuccess(issueEvents: List<IssueEvents>) {
                    issueEventsList = issueEvents
                    issueEventsData = getJSONFormat("issue_events", jsonString.toJson(issueEvents))
                    fetchVerticalEvents()
                }

                override fun onError(e: Throwable) {
                    finishWork()
                }
            })
    }

    internal fun fetchVerticalEvents() {
        db.userDao().fetchAllVerticalEvents()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<List<VerticalEvents>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onSuccess(verticalEvents: List<VerticalEvents>) {
                    verticalEventsList = verticalEvents
                    verticalEventsData = getJSONFormat("vertical_events", jsonString.toJson(verticalEvents))
                    // Last fetch: all three sections are now set, so the combined object is built
                    // and sent.
                    pushData(getJSONFormat())
                }

                override fun onError(e: Throwable) {
                    finishWork()
                }
            })
    }

    /**
     * Builds Retrofit only on the first call. Later calls return the cached instance, and their
     * arguments have no effect.
     */
    fun getClient(baseUrl: String, client: OkHttpClient): Retrofit {
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .baseUrl(baseUrl)
                .build()
        }
        return retrofit!!
    }

    // Joins the collected sections into one JSON object, dropping the trailing comma
    internal fun getJSONFormat(): String {
        // Example: `"app_events": [..],` plus two empty sections loses its trailing comma and
        // becomes `{"app_events": [..]}`. With all sections empty the result is "{}".
        var dataString = appEventsData + issueEventsData + verticalEventsData
        if (dataString.isNotEmpty() && dataString[dataString.length - 1] == ',') {
            dataString = dataString.substring(0, dataString.length - 1)
        }
        return "{$dataString}"
    }

    override fun onCreate() {
        super.onCreate()
        db = AppDatabase.getAppDataBase(this)

        val pkgManager = this.packageManager
        var versionName = "n/a"
        var versionCode = -1
        var apiKey: String? = null
        var brandId: String? = null
        var serviceUrl: String? = null
        // Only getPackageInfo throws NameNotFoundException here. If it does, version stays "n/a"
        // and -1, while the key, id and URL already read are kept.
        try {
            apiKey = getString(R.string.brand_api_key)
            brandId = getString(R.string.brand_id)
            // Service URL plus API version plus "/", since Retrofit needs a base URL that ends in
            // a slash.
            serviceUrl = getString(R.string.service_plus_url) + resources.getString(R.string.brand_api_version) + "/"
            val packageInfo = pkgManager.getPackageInfo(this.packageName, 0)
            versionName = packageInfo.versionName
            versionCode = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(LOG_TAG, "Unable to get application info", e)
        }


        if (apiKey != null && brandId != null && serviceUrl != null) {
            val sharePref = getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE)
            // A user agent stored in shared preferences is reused. Otherwise one is built from
            // brand, key, version and device id, and it is not saved back here.
            userAgent = sharePref.getString("USER_AGENT", null)
            if (userAgent == null) {
                userAgent = FulfillmentKitUtil.getUserAgent(
                    this,
                    brandId,
                    apiKey,
                    versionName,
                    versionCode,
                    FulfillmentKitUtil.getDeviceId(this),
                    "GooglePlay"
                )
            }
            // Every request made through this client carries that user agent through the
            // interceptor.
            val client = OkHttpClient.Builder().addInterceptor(UserAgentInterceptor(userAgent!!)).build()

            getClient(serviceUrl, client)

        } else {
            // Without the configuration values, retrofit stays null and the service stops itself.
            stopSelf()
        }
    }

    override fun onHandleWork(intent: Intent) {
        // Blocks the worker thread until the async chain calls finishWork. Returning earlier would
        // let the job end before the push and deletion complete.
        val latch = CountDownLatch(1)
        workDone = latch
        fetchAppEvents()
        latch.await()
    }

    fun pushData(analyticsJson: String) {
        Log.d(LOG_TAG, "Json push : " + analyticsJson)
        // Relies on onCreate having built retrofit through getClient.
        val service = retrofit!!.create(BackendService::class.java)
        val jsonRequest = RequestBody.create(MediaType.parse("application/json"), analyticsJson)
        val call = service.pushAnalyticsEvents(jsonRequest)

        call.enqueue(object : retrofit2.Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // Only status 200 counts as success. Any other response leaves the rows in place
                // for a later run.
                if (response.isSuccessful && response.code() == 200) {
                    Log.d(LOG_TAG, "DATA Pushed SUCCESSFUL")
                    deleteEventsPushed()
                } else {
                    Log.d(LOG_TAG, "DATA Push FAIL" + response.code())
                    finishWork()
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.d(LOG_TAG, "DATA Push FAIL")
                finishWork()
            }
        })
    }

    /**
     * Wraps the data as `"key": data,` so that sections can be concatenated directly. Data of two
     * characters or fewer, such as "[]", gives an empty string instead.
     */
    internal fun getJSONFormat(key: String, data: String): String {
        return if (data.length > 2) {
            "\"$key\": $data,"
        } else {
            ""
        }
    }
}
