/*
 * Stand-in for Amazon In-App Purchasing (com.amazon.device.iap), which no registry serves. Only
 * the members the app calls. It serves no store: nothing is owned and no purchase completes
 * unless a test sets it through the static hooks of PurchasingService.
 */
package com.amazon.device.iap.model;

public final class UserData {
    private final String mUserId;

    /**
     * The marketplace argument is dropped here, while Amazon's UserData returns it from
     * getMarketplace.
     */
    public UserData(String userId, String marketplace) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
