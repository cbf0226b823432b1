/*
 * Contract that each store plugin implements. init comes first, and the requests then answer
 * asynchronously through the listener given to init rather than through return values.
 */
package com.alvavex.svenbenny.billingmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

/*
 * A store plugin behind BillingManager (Google Play or Amazon). Results are answered through the
 * IBillingHandlerListener given to init.
 */
public interface IBillingHandler {

    /*
     * Connects to the store. The listener gets onInitialized with RESPONSE_OK once the store is
     * ready, or another code if it is not.
     */
    void init(Context context, String key, IBillingHandlerListener listener);

    /*
     * Asks the store for the details (price, type) of the given products; the answer comes
     * through onProductDetailsResponse.
     */
    void getProductDetails(Collection<BillingProduct> products);

    /*
     * Starts the purchase flow of the store; the answer comes through onPurchaseComplete.
     */
    void purchaseItem(Activity activity, BillingProduct product, String developerPayload);

    /*
     * Sends the purchases the store holds to the backend; the answer comes through
     * onUpdatePurchaseResponse.
     */
    void updatePurchases();

    /**
     * Answered at once, unlike the other requests; an implementation may throw
     * UnsupportedOperationException when it cannot tell.
     */
    boolean isProductOwned(BillingProduct product) throws UnsupportedOperationException;

    /**
     * Passes an activity result on to the handler, for stores that report purchases that way.
     */
    void handlePurchaseResponse(int requestCode, int resultCode, Intent data);

    /**
     * Releases the store connection when the application ends.
     */
    void notifyApplicationDestroy();
}
