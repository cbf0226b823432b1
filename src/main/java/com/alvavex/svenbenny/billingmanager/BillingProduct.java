/*
 * Value object for a store product: a sku, a type code, and price and subscription fields stored
 * as the strings they were given. Constructors that take only a sku default the type to
 * entitlement, and getBillingTypeFromString turns a store's type name into one of the type codes.
 */
package com.alvavex.svenbenny.billingmanager;

import android.text.TextUtils;

/*
 * A store product: sku, price, type and subscription details.
 */

public class BillingProduct {
    /**
     * Type codes; the no-arg constructor leaves mType at BILLING_TYPE_UNKNOWN.
     */
    public static final int BILLING_TYPE_UNKNOWN = -1;
    public static final int BILLING_TYPE_ENTITLEMENT = 0;
    public static final int BILLING_TYPE_SUBSCRIPTION = 1;
    public static final int BILLING_TYPE_CONSUMABLE = 2;

    public String mSku = null;
    public String mPrice = null;
    public String mPriceCurrencyCode;
    public String mSubscriptionPeriod;
    /**
     * Kept as the string it was set with; nothing here parses or converts it.
     */
    public String mPriceAmountMicros;
    public int mType = -1;

    public BillingProduct() {

    }
    public BillingProduct(String sku) {
        mSku = sku;
        mPrice = null;
        mType = BILLING_TYPE_ENTITLEMENT;
    }
    public BillingProduct(String sku, int type) {
        mSku = sku;
        mPrice = null;
        mType = type;
    }
    public BillingProduct(String sku, int type, String price) {
        mSku = sku;
        mPrice = price;
        mType = type;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Names other than the two known ones set BILLING_TYPE_UNKNOWN.
     */
    public void setType(String typeName) {
        setType(getBillingTypeFromString(typeName));
    }

    public void setPriceCurrencyCode(String pCC) {
        mPriceCurrencyCode = pCC;
    }

    public void setSubscriptionPeriod(String period) {
        mSubscriptionPeriod = period;
    }

    public void setPriceAmountMicros(String p) {
        mPriceAmountMicros = p;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getSubscriptionPeriod() {
        return mSubscriptionPeriod;
    }

    public String getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public int getType() {
        return mType;
    }

    /**
     * Case-insensitive: "inapp" or "INAPP" gives BILLING_TYPE_ENTITLEMENT and "subs" gives
     * BILLING_TYPE_SUBSCRIPTION; null, empty or any other name gives BILLING_TYPE_UNKNOWN.
     */
    public static int getBillingTypeFromString(String name) {
        int result = BILLING_TYPE_UNKNOWN;
        if (TextUtils.isEmpty(name)) {
            return result;
        }
        if (name.equalsIgnoreCase("inapp")) {
            result = BILLING_TYPE_ENTITLEMENT;
        } else if (name.equalsIgnoreCase("subs")) {
            result = BILLING_TYPE_SUBSCRIPTION;
        }
        return result;
    }

    @Override
    public String toString() {
        // Currency, period and micros are left out of this text.
        return BillingProduct.class.getSimpleName() + ": sku: " + mSku + " price: " + mPrice + " type: " + mType;
    }
}
