/*
 * Stand-in for Amazon In-App Purchasing (com.amazon.device.iap), which no registry serves. Only
 * the members the app calls. It serves no store: nothing is owned and no purchase completes
 * unless a test sets it through the static hooks of PurchasingService.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Answers every request later, on the main looper, like the real service does. */
public final class PurchasingService {

    private static PurchasingListener sListener;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    // Test hook: the next purchase. Unset unless a test sets it.
    private static Receipt sNextPurchase;
    private static final UserData sUserData = new UserData("stand-in-user", "US");

    private PurchasingService() {
    }

    /** Test hook: the next purchase completes with this receipt. */
    public static synchronized void setTestPurchase(Receipt receipt) {
        sNextPurchase = receipt;
    }

    public static synchronized void resetTestState() {
        sNextPurchase = null;
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    /** The store describes no product. */
    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> found = new HashMap<>();
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(new ProductDataResponse(requestId,
                        ProductDataResponse.RequestStatus.SUCCESSFUL, found));
            }
        });
        return requestId;
    }

    /** Without a receipt set by a test the purchase fails. */
    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        final Receipt receipt;
        synchronized (PurchasingService.class) {
            receipt = sNextPurchase;
            sNextPurchase = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(new PurchaseResponse(requestId,
                        receipt != null ? PurchaseResponse.RequestStatus.SUCCESSFUL
                                : PurchaseResponse.RequestStatus.FAILED, sUserData, receipt));
            }
        });
        return requestId;
    }

    /** The user holds no receipt. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // The reset flag is ignored here and the receipt list is always empty, unlike Amazon's
        // service, where true asks for the user's whole purchase history again.
        final RequestId requestId = new RequestId();
        final List<Receipt> receipts = new ArrayList<>();
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, sUserData, receipts, false));
            }
        });
        return requestId;
    }

    /**
     * An empty body in this stub, unlike Amazon's service, which reports the fulfillment back to
     * Amazon.
     */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void post(final Runnable answer) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    answer.run();
                }
            }
        });
    }
}
