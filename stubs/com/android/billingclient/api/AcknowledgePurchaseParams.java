/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient), which no registry
 * serves. Only the members the app calls. It serves no store: nothing is owned and no purchase
 * completes unless a test sets it through the static hooks of BillingClient.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private String mPurchaseToken;

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String mPurchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        /**
         * A null purchase token builds here without error, unlike Play Billing, whose build()
         * throws IllegalArgumentException.
         */
        public AcknowledgePurchaseParams build() {
            AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();
            params.mPurchaseToken = mPurchaseToken;
            return params;
        }
    }
}
