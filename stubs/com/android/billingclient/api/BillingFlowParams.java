/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient), which no registry
 * serves. Only the members the app calls. It serves no store: nothing is owned and no purchase
 * completes unless a test sets it through the static hooks of BillingClient.
 */
package com.android.billingclient.api;

public final class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Drops the SkuDetails the library keeps to name the product.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
