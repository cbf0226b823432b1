/*
 * Wraps the Observable endpoints of BackendService, turning plain arguments into the request maps,
 * joined id strings and session token those endpoints expect. Each method returns the Retrofit
 * Observable without subscribing, so no request is sent until the caller subscribes.
 */
package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import retrofit2.Response
import rx.Observable

class FulfillmentKit(private val mBackendService: BackendService) {

    /**
     * Must be set before notifyDownloadComplete or requestLibrary; both apply !! to it and throw
     * NullPointerException while it is null.
     */
    var sessionToken: String? = null

    fun cancelGoogleSubscription(id: String): Observable<Response<Void>> {
        // Capacity 1 fits the single entry; the map becomes the request body with one
        // google_subscription_id entry.
        val temp = HashMap<String, String>(1)
        temp.put("google_subscription_id", id)

        return mBackendService.cancelGoogleSubscription(temp)
    }

    fun getCategories(): Observable<Categories> {
        return mBackendService.categories()
    }

    fun notifyDownloadComplete(issueId: Long, mibId: Int): Observable<Response<Void>> {
        // mibId is widened to Long to match the path parameter type.
        return mBackendService.notifyDownloadComplete(issueId, mibId.toLong(), sessionToken!!)
    }

    fun requestApplicationConfig(): Observable<ApplicationConfig> {
        return mBackendService.getApplicationConfig()
    }

    fun requestIssues(ids: Collection<Long>): Observable<Collection<Issue>> {
        // The joined string fills the encoded {ids} segment unescaped; requestSubscriptions below
        // does the same for subscription_products.
        return mBackendService.getIssues(FulfillmentKitUtil.getCommaSeparatedList(ids))
    }

    fun requestLibrary(): Observable<Library> {
        return mBackendService.getLibrary(sessionToken!!)
    }

    fun requestSubscriptions(ids: Collection<Long>): Observable<Collection<Subscription>> {
        return mBackendService.getSubscriptions(FulfillmentKitUtil.getCommaSeparatedList(ids))
    }

    /**
     * The Base64 string is posted unchanged under the single key updates.
     */
    fun updateAmazonPurchases(base64Updates: String): Observable<Response<Void>> {
        val temp = HashMap<String, String>(1)
        temp.put("updates", base64Updates)
        return mBackendService.updateAmazonPurchases(temp)
    }

    fun updateRegistrationId(registrationId: String): Observable<Response<Void>> {
        val temp = HashMap<String, String>(1)
        temp.put("registration_id", registrationId)
        return mBackendService.updateRegistrationId(temp)
    }

    /**
     * Both Amazon verifications send the receipt under the key receipt; only the route segment,
     * issue or subscription, differs.
     */
    fun verifyAmazonIssuePurchase(sku: String, base64Receipt: String): Observable<Response<Void>> {
        val temp = HashMap<String, String>(1)
        temp.put("receipt", base64Receipt)
        return mBackendService.verifyAmazonIssuePurchase(sku, temp)
    }

    fun verifyAmazonSubscriptionPurchase(sku: String, base64Receipt: String): Observable<Response<Void>> {
        val temp = HashMap<String, String>(1)
        temp.put("receipt", base64Receipt)
        return mBackendService.verifyAmazonSubscriptionPurchase(sku, temp)
    }

    /**
     * Sends the purchase type, signed data and signature as three entries of one body map.
     */
    fun verifyGooglePurchase(type: String, signedData: String, signature: String): Observable<Response<Void>> {
        val temp = HashMap<String, String>(3)
        temp.put("purchase_type", type)
        temp.put("google_receipt", signedData)
        temp.put("google_signature", signature)

        return mBackendService.verifyGooglePurchase(temp)
    }

}
