/*
 * Shared, lazily created holder of four string lists: skus, purchase data, signatures and purchase
 * tokens. Each add method appends to one list only, so keeping entries at the same index together
 * is up to the callers, and clearLists empties all four at once. The getters return the live
 * lists, so changes made through them show up here.
 */
package com.alvavex.svenbenny.googlebilling;

import java.util.ArrayList;

public class GoogleBillingSubsDetails {
    public static GoogleBillingSubsDetails mInstance = null;

    public ArrayList<String> skuList = null;
    public ArrayList<String> purchaseDataList = null;
    public ArrayList<String> signatureList = null;
    public ArrayList<String> purchaseTokenList = null;

    public GoogleBillingSubsDetails() {
        skuList = new ArrayList<String>();
        purchaseDataList = new ArrayList<String>();
        signatureList = new ArrayList<String>();
        purchaseTokenList = new ArrayList<String>();
    }

    /**
     * Created on first call; later calls return the same object while mInstance stays set.
     */
    public static GoogleBillingSubsDetails getInstance() {
        if (mInstance == null) {
            mInstance = new GoogleBillingSubsDetails();
        }
        return mInstance;
    }

    public void addToSkuList(String sku) {
        skuList.add(sku);
    }

    public void addToPurchaseDataList(String purchaseData) {
        purchaseDataList.add(purchaseData);
    }

    public void addToSignatureList(String signature) {
        signatureList.add(signature);
    }

    public void addToPurchaseTokenList(String purchaseToken) {
        purchaseTokenList.add(purchaseToken);
    }

    /**
     * Empties all four lists together, so no list keeps stale entries after a reset.
     */
    public void clearLists() {
        skuList.clear();
        purchaseDataList.clear();
        signatureList.clear();
        purchaseTokenList.clear();
    }

    public ArrayList<String> getSkuList() {
        return skuList;
    }

    public ArrayList<String> getPurchaseDataList() {
        return purchaseDataList;
    }

    public ArrayList<String> getSignatureList() {
        return signatureList;
    }

    public ArrayList<String> getPurchaseTokenList() {
        return purchaseTokenList;
    }

}
