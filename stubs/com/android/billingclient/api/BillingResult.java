/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient), which no registry
 * serves. Only the members the app calls. It serves no store: nothing is owned and no purchase
 * completes unless a test sets it through the static hooks of BillingClient.
 */
package com.android.billingclient.api;

/**
 * Holds only the response code; the library's result also carries a debug message.
 */
public final class BillingResult {
    private int mResponseCode;

    public int getResponseCode() {
        return mResponseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingResult mResult = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            mResult.mResponseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            BillingResult copy = new BillingResult();
            copy.mResponseCode = mResult.mResponseCode;
            return copy;
        }
    }
}
