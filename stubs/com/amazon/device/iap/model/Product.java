/*
 * Stand-in for Amazon In-App Purchasing (com.amazon.device.iap), which no registry serves. Only
 * the members the app calls. It serves no store: nothing is owned and no purchase completes
 * unless a test sets it through the static hooks of PurchasingService.
 */
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;
    private final ProductType mProductType;
    private final String mPrice;
    private final String mTitle;

    public Product(String sku, ProductType productType, String price, String title) {
        mSku = sku;
        mProductType = productType;
        mPrice = price;
        mTitle = title;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }
}
