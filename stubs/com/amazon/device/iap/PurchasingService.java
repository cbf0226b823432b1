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

    // Test hooks: what the store knows and holds. Empty unless a test fills them.
    private static final Map<String, Product> sProducts = new HashMap<>();
    private static final List<Receipt> sReceipts = new ArrayList<>();
    private static Receipt sNextPurchase;
    private static final List<String> sFulfilled = new ArrayList<>();
    private static final UserData sUserData = new UserData("stand-in-user", "US");

    private PurchasingService() {
    }

    /** Test hook: products the store describes. */
    public static synchronized void setTestProducts(List<Product> products) {
        sProducts.clear();
        for (Product p : products) {
            sProducts.put(p.getSku(), p);
        }
    }

    /** Test hook: receipts the store says the user holds. */
    public static synchronized void setTestReceipts(List<Receipt> receipts) {
        sReceipts.clear();
        sReceipts.addAll(receipts);
    }

    /** Test hook: the next purchase completes with this receipt. */
    public static synchronized void setTestPurchase(Receipt receipt) {
        sNextPurchase = receipt;
    }

    /** Test hook: the skus reported fulfilled through notifyFulfillment. */
    public static synchronized List<String> getTestFulfilledSkus() {
        return new ArrayList<>(sFulfilled);
    }

    public static synchronized void resetTestState() {
        sProducts.clear();
        sReceipts.clear();
        sNextPurchase = null;
        sFulfilled.clear();
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> found = new HashMap<>();
        synchronized (PurchasingService.class) {
            for (String sku : skus) {
                if (sProducts.containsKey(sku)) {
                    found.put(sku, sProducts.get(sku));
                }
            }
        }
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

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        final List<Receipt> receipts;
        synchronized (PurchasingService.class) {
            receipts = new ArrayList<>(sReceipts);
        }
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, sUserData, receipts, false));
            }
        });
        return requestId;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            sFulfilled.add(receiptId);
        }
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
