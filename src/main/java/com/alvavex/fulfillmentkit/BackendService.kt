/*
 * Declares the Retrofit HTTP endpoints of a fulfillment backend: catalogue reads (config,
 * categories, folders, issues, languages, library, subscription products), account and device
 * calls, analytics events, and Google and Amazon purchase verification. Most endpoints come in
 * pairs on one path: one returns an rx Observable for reactive chains, and the other returns a
 * Retrofit Call to run with execute or enqueue. Paths are relative, so Retrofit resolves them
 * against the base URL of the instance that creates this service, and they are assembled from the
 * companion's constants. Every GET except my_account carries CACHE_CONTROL, while no POST or PUT
 * sends a cache header.
 */
package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.CheckAccess
import com.alvavex.fulfillmentkit.model.Folders
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Languages
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.fulfillmentkit.model.SubscriptionPurchased
import com.twitter.sdk.android.core.models.User
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface BackendService {

    /**
     * Returns a Twitter User model looked up by screen_name; users/show.json is relative like
     * every other path, so it resolves against the same base URL.
     */
    @GET(USERS_SHOW)
    @Headers(CACHE_CONTROL)
    fun getUserDetails(@Query(SCREEN_NAME) screenName: String): Call<User>

    /**
     * Observable variant of the access check; getAccessRevokedCall below requests the same
     * config/check_access path.
     */
    @GET(ACCESS_REVOKED)
    @Headers(CACHE_CONTROL)
    fun getAccessRevoked(): Observable<CheckAccess>

    @GET(ACCESS_REVOKED)
    @Headers(CACHE_CONTROL)
    fun getAccessRevokedCall(): Call<CheckAccess>

    @GET(APP_CONFIG)
    @Headers(CACHE_CONTROL)
    fun getApplicationConfig(): Observable<ApplicationConfig>

    @GET(APP_CONFIG)
    @Headers(CACHE_CONTROL)
    fun getApplicationConfigCall(): Call<ApplicationConfig>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null productId requests
     * device/receipt/subscription with no productId parameter.
     */
    @GET(SUBSCRIPTION_PURCHASED_DETAILS)
    @Headers(CACHE_CONTROL)
    fun getSubscriptionDetailsCall( @Query(SUBSCRIPTION_PRODUCT_ID) productId: String?): Call<SubscriptionPurchased>

    @GET("categories")
    @Headers(CACHE_CONTROL)
    fun categories(): Observable<Categories>

    @GET(FOLDERS)
    @Headers(CACHE_CONTROL)
    fun getFolders(): Observable<Folders>

    @GET(FOLDERS)
    @Headers(CACHE_CONTROL)
    fun getFoldersCall(): Call<Folders>

    /**
     * With encoded = true the ids string goes into the path unescaped, so "12,34" requests
     * issues/12,34 rather than a percent-encoded form.
     */
    @GET(ISSUES + "/{ids}")
    @Headers(CACHE_CONTROL)
    fun getIssues(@Path(value = "ids", encoded = true) ids: String): Observable<Collection<Issue>>

    @GET(ISSUES + "/{ids}")
    @Headers(CACHE_CONTROL)
    fun getIssuesCall(@Path(value = "ids", encoded = true) ids: String): Call<Collection<Issue>>

    @GET("languages")
    @Headers(CACHE_CONTROL)
    fun languages(): Observable<Languages>

    @GET(LIBRARY)
    @Headers(CACHE_CONTROL)
    fun getLibrary(@Query(SESSION_TOKEN) sessionToken: String): Observable<Library>

    /**
     * The role string replaces {role} in library/{role}, so "admin" requests library/admin.
     */
    @GET(LIBRARY_ROLE)
    @Headers(CACHE_CONTROL)
    fun getLibraryRole(@Path(ROLE) role: String?): Observable<Library>

    /**
     * Sent without CACHE_CONTROL; Response<Void> exposes status and headers without parsing a
     * body, and a null initialLaunch drops the initial_launch parameter.
     */
    @GET(MY_ACCOUNT)
    fun myAccount(@Query(INITIAL_LAUNCH) initialLaunch: Int?, @Query(SESSION_TOKEN) sessionToken: String): Observable<Response<Void>>

    @GET(MY_ACCOUNT)
    fun myAccountCall(
        @Query(INITIAL_LAUNCH) initialLaunch: Int?, @Query(SESSION_TOKEN) sessionToken: String): Call<Void>

    @GET(LIBRARY_ROLE)
    @Headers(CACHE_CONTROL)
    fun getLibraryRoleCall(@Path(ROLE) role: String?): Call<Library>

    @GET(LIBRARY)
    @Headers(CACHE_CONTROL)
    fun getLibraryCall(@Query(SESSION_TOKEN) sessionToken: String?): Call<Library>

    /**
     * Reports a finished download: issueID 5 and mibID 7 post to
     * issues/5/mibs/7/download_complete, with session_token as a query parameter.
     */
    @POST(ISSUES + "/{issue_id}/mibs/{mib_id}/download_complete")
    fun notifyDownloadComplete(
        @Path("issue_id") issueID: Long,
        @Path("mib_id") mibID: Long,
        @Query(SESSION_TOKEN) sessionToken: String
    ): Observable<Response<Void>>

    @POST(ISSUES + "/{issue_id}/mibs/{mib_id}/download_complete")
    fun notifyDownloadCompleteCall(
        @Path("issue_id") issueID: Long,
        @Path("mib_id") mibID: Long,
        @Query(SESSION_TOKEN) sessionToken: String?
    ): Call<Void>

    /**
     * The map is serialized as the PUT body by the Retrofit converter in use; FulfillmentKit sends
     * a single registration_id entry.
     */
    @PUT(DEVICE)
    fun updateRegistrationId(@Body id: Map<String, Any>): Observable<Response<Void>>

    @PUT(DEVICE)
    fun updateRegistrationIdCall(@Body id: HashMap<String, Any>): Call<Void>


    /**
     * The caller builds the RequestBody; this endpoint and social_logins below declare UTF-8 JSON,
     * while events declares JSON without a charset.
     */
    @POST(SUBSCRIPTION_DETAIL)
    @Headers("Content-Type: application/json; charset=utf-8")
    fun pushSubscriptionData(@Body subsData: RequestBody?): Call<Void>

    @POST(SOCIAL_LOGIN)
    @Headers("Content-Type: application/json; charset=utf-8")
    fun pushUserSocialLoginData(@Body userData: RequestBody?): Call<Void>

    @POST(EVENTS)
    @Headers("Content-Type: application/json")
    fun pushAnalyticsEvents(@Body trackedData: RequestBody): Call<Void>

    /**
     * Google receipts post to purchases; the cancel variants below post to purchases/delete.
     */
    @POST(PURCHASES)
    fun verifyGooglePurchase(@Body receipt: Map<String, Any>): Observable<Response<Void>>

    @POST(PURCHASES)
    fun verifyGooglePurchaseCall(@Body receipt: MutableMap<String, Any>): Call<Void>

    @POST(PURCHASES + "/" + DELETE)
    fun cancelGoogleSubscription(@Body id: Map<String, Any>): Observable<Response<Void>>

    @POST(PURCHASES + "/" + DELETE)
    fun cancelGoogleSubscriptionCall(@Body id: MutableMap<String, Any>): Call<Void>

    /**
     * Builds markets/amazon/purchase/issue/{sku}; ENTITLEMENT supplies the issue segment, and the
     * sku is inserted unescaped.
     */
    @POST(AMAZON + "/" + PURCHASE + "/" + ENTITLEMENT + "/{sku}")
    fun verifyAmazonIssuePurchase(@Path(value = "sku", encoded = true) sku: String, @Body receipt: Map<String, Any>): Observable<Response<Void>>

    @POST(AMAZON + "/" + PURCHASE + "/" + ENTITLEMENT + "/{sku}")
    fun verifyAmazonIssuePurchaseCall(@Path(value = "sku", encoded = true) sku: String, @Body receipt: Map<String, Any>): Call<Void>

    /**
     * Same as the issue route but with the subscription segment:
     * markets/amazon/purchase/subscription/{sku}.
     */
    @POST(AMAZON + "/" + PURCHASE + "/" + SUBSCRIPTION + "/{sku}")
    fun verifyAmazonSubscriptionPurchase(@Path(value = "sku", encoded = true) sku: String, @Body receipt: Map<String, Any>): Observable<Response<Void>>

    @POST(AMAZON + "/" + PURCHASE + "/" + SUBSCRIPTION + "/{sku}")
    fun verifyAmazonSubscriptionPurchaseCall(@Path(value = "sku", encoded = true) sku: String, @Body receipt: Map<String, Any>): Call<Void>


    /**
     * Resolves to markets/amazon/update_purchases/updates.
     */
    @POST(AMAZON + "/" + UPDATE + "/updates")
    fun updateAmazonPurchases(@Body updates: Map<String, Any>): Observable<Response<Void>>

    @POST(AMAZON + "/" + UPDATE + "/updates")
    fun updateAmazonPurchasesCall(@Body updates: Map<String, Any>): Call<Void>

    /**
     * Takes the same encoded, comma-joined ids form as getIssues, under subscription_products.
     */
    @GET(SUBSCRIPTION_PRODUCTS + "/{ids}")
    @Headers(CACHE_CONTROL)
    fun getSubscriptions(@Path(value = "ids", encoded = true) ids: String): Observable<Collection<Subscription>>

    @GET(SUBSCRIPTION_PRODUCTS + "/{ids}")
    @Headers(CACHE_CONTROL)
    fun getSubscriptionsCall(@Path(value = "ids", encoded = true) ids: String): Call<Collection<Subscription>>

    /**
     * Path segments and query names; several are joined at annotation sites, so changing one value
     * changes every route built from it.
     */
    companion object {

        const val ACCESS_REVOKED = "config/check_access"
        const val AMAZON = "markets/amazon"
        const val APP_CONFIG = "config"
        const val DELETE = "delete"
        const val ENTITLEMENT = "issue"
        const val FOLDERS = "folders"
        const val INITIAL_LAUNCH = "initial_launch"
        const val ISSUES = "issues"
        const val LIBRARY = "library"
        const val LIBRARY_ROLE = "library/{role}"
        const val MY_ACCOUNT = "my_account"
        const val PURCHASE = "purchase"
        const val PURCHASES = "purchases"
        const val ROLE = "role"
        const val SESSION_TOKEN = "session_token"
        const val SOCIAL_LOGIN = "social_logins"
        const val SCREEN_NAME = "screen_name"
        const val SUBSCRIPTION = "subscription"
        const val SUBSCRIPTION_PRODUCTS = "subscription_products"
        const val DEVICE = "device"
        const val SUBSCRIPTION_DETAIL = "subscription_details"
        const val UPDATE = "update_purchases"

        const val SUBSCRIPTION_PRODUCT_ID = "productId"
        // Request directives: accept a cached response up to 300 seconds old, or one up to 86400
        // seconds (one day) past its freshness.
        const val CACHE_CONTROL = "Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"
        const val EVENTS = "events"
        const val SUBSCRIPTION_PURCHASED_DETAILS = "device/receipt/subscription"
        const val USERS_SHOW = "users/show.json"
    }
}
