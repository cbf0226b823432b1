/*
 * Stand-in for Amazon In-App Purchasing (com.amazon.device.iap), which no registry serves. Only
 * the members the app calls. It serves no store: nothing is owned and no purchase completes
 * unless a test sets it through the static hooks of PurchasingService.
 */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final Map<String, Product> mProductData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mProductData = productData;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Map<String, Product> getProductData() {
        return mProductData;
    }
}
