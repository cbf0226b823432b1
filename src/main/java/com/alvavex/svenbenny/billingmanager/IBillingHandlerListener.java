/*
 * Callback side of IBillingHandler: each asynchronous request reports back through one of these
 * methods with a response code.
 */
package com.alvavex.svenbenny.billingmanager;

import java.util.Collection;

/*
 * Answers of an IBillingHandler. Response codes: 0 ok, 1 error, 2 busy, 3 verification failed,
 * 4 user canceled, 5 item unavailable, 6 already owned.
 */
public interface IBillingHandlerListener {

    void onInitialized(int responseCode);

    void onProductDetailsResponse(int responseCode, Collection<BillingProduct> products);

    void onPurchaseComplete(int responseCode, BillingProduct product);

    void onUpdatePurchaseResponse(int responseCode, boolean success);
}
