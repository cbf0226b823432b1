/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient), which no registry
 * serves. Only the members the app calls. It serves no store: nothing is owned and no purchase
 * completes unless a test sets it through the static hooks of BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        /**
         * Returns the builder unchanged, and build() then checks nothing. The library's build()
         * throws when pending purchases were not enabled or no listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    // Test hooks: what the store knows and holds. Empty unless a test fills them.
    private static final Map<String, SkuDetails> sSkuDetails = new LinkedHashMap<>();
    private static final List<Purchase> sOwnedPurchases = new ArrayList<>();
    private static Purchase sNextPurchase;

    /** Test hook: products the store describes (querySkuDetailsAsync answers only these). */
    public static synchronized void setTestSkuDetails(List<SkuDetails> details) {
        sSkuDetails.clear();
        for (SkuDetails d : details) {
            sSkuDetails.put(d.getSku(), d);
        }
    }

    /** Test hook: purchases the store says the user owns (queryPurchasesAsync answers these). */
    public static synchronized void setTestOwnedPurchases(List<Purchase> purchases) {
        sOwnedPurchases.clear();
        sOwnedPurchases.addAll(purchases);
    }

    /** Test hook: the next launchBillingFlow completes with this purchase. */
    public static synchronized void setTestPurchase(Purchase purchase) {
        sNextPurchase = purchase;
    }

    public static synchronized void resetTestState() {
        sSkuDetails.clear();
        sOwnedPurchases.clear();
        sNextPurchase = null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * This always succeeds, answering OK on the main looper without contacting Google Play, and it
     * never calls onBillingServiceDisconnected. The library can report a failed setup or a later
     * disconnection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                SkuDetails d = sSkuDetails.get(sku);
                if (d != null && params.getSkuType().equals(d.getType())) {
                    found.add(d);
                }
            }
        }
        final int code = mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(code), code == BillingResponseCode.OK ? found : null);
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : sOwnedPurchases) {
                SkuDetails d = sSkuDetails.get(p.getSkus().isEmpty() ? null : p.getSkus().get(0));
                String type = d != null ? d.getType() : SkuType.INAPP;
                if (skuType.equals(type)) {
                    found.add(p);
                }
            }
        }
        final int code = mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(code), found);
            }
        });
    }

    /**
     * Without a purchase set by a test the store cannot take payment: BILLING_UNAVAILABLE, and
     * the listener is not called. With one, the flow completes with it on the main looper.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity and params are ignored, so no purchase screen is shown. The library instead
        // opens Google Play's purchase UI for the product named in the params.
        final Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = sNextPurchase;
            sNextPurchase = null;
        }
        if (!mReady) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (purchase == null) {
            return result(BillingResponseCode.BILLING_UNAVAILABLE);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                if (mPurchasesUpdatedListener != null) {
                    mPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), list);
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        // Nothing is recorded: params are ignored, and purchases set as owned keep their
        // acknowledged value. The library sends the acknowledgement to Google Play.
        final int code = mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(code));
            }
        });
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
