/*
 * Bridges the app's generic billing interface to the Amazon in-app purchasing service. Calls such
 * as getProductDetails, purchaseItem and updatePurchases only start requests, and Amazon delivers
 * the results later through the PurchasingListener callbacks. Those callbacks turn the results
 * into BillingProduct objects and integer result codes for the listener. Successful purchases and
 * purchase histories are written as JSON, Base64-encoded and sent to FulfillmentService for
 * server-side checks, with RxJava doing the network work on IO threads. init must run first,
 * because it stores the listener and registers this object as the target for Amazon's callbacks.
 */
package com.alvavex.svenbenny.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.alvavex.svenbenny.billingmanager.BillingProduct;
import com.alvavex.svenbenny.billingmanager.IBillingHandler;
import com.alvavex.svenbenny.billingmanager.IBillingHandlerListener;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AmazonBillingHandler implements IBillingHandler, PurchasingListener {
    /**
     * Set by init and used by every callback, so init must be called before any request is made.
     */
    public IBillingHandlerListener mListener;

    /**
     * Records the SKU of each purchase request so that a failed purchase response without a
     * receipt can still be reported with its SKU; entries are removed only on that failure path.
     */
    public Map<RequestId, String> mRequestIdSKUMap = new HashMap<>();

    @Override
    public void init(Context context, String googlePlayKey, IBillingHandlerListener listener) {
        mListener = listener;
        // Registers with the application context rather than the given context, so the
        // registration does not hold on to an Activity; from then on Amazon delivers responses to
        // the callbacks below.
        PurchasingService.registerListener(context.getApplicationContext(), this);
        // Initialisation is reported as finished at once with code 0, without any check against
        // the store.
        mListener.onInitialized(0);
    }

    @Override
    public void getProductDetails(final Collection<BillingProduct> skus) {
        // An empty request is answered immediately with code 1 and the same empty collection, and
        // Amazon is not contacted.
        if(skus.isEmpty()) {
            mListener.onProductDetailsResponse(1, skus);
            return;
        }
        // Only the SKU strings are sent, and duplicate SKUs collapse in the set; the answer
        // arrives later in onProductDataResponse, not as a return value.
        Set<String> productSkus = new HashSet<>();
        for(BillingProduct product : skus) {
            productSkus.add(product.getSku());
        }
        PurchasingService.getProductData(productSkus);
    }

    @Override
    public void purchaseItem(Activity activity, BillingProduct product, String developerPayload) {
        String sku = product.getSku();
        // purchase returns a RequestId right away, and storing it lets onPurchaseResponse recover
        // the SKU when the response carries no receipt.
        RequestId requestId = PurchasingService.purchase(sku);
        mRequestIdSKUMap.put(requestId, sku);
    }

    @Override
    public void updatePurchases() {
        // Passing true asks for the full purchase history from the beginning;
        // onPurchaseUpdatesResponse requests any later pages with false.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public boolean isProductOwned(BillingProduct product) throws UnsupportedOperationException {
        // Always throws, so callers of the interface must handle UnsupportedOperationException for
        // this handler.
        throw new UnsupportedOperationException();
    }

    @Override
    public void handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
        //Nothing to do, rather use of PurchasingListener callbacks
    }

    @Override
    public void notifyApplicationDestroy() {
        //Nothing to do here
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        //Not implemented
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        // Any status other than successful gives code 1 with a null list, whereas the empty-input
        // case in getProductDetails passes a collection.
        if(status != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            mListener.onProductDetailsResponse(1, null);
            return;
        }
        // Failures have already returned above, so this evaluates to 0 here.
        int responseCode = status == ProductDataResponse.RequestStatus.SUCCESSFUL ? 0 : 1;
        Map<String, Product> productData = productDataResponse.getProductData();
        List<BillingProduct> billingProducts = new ArrayList<>();
        // Products arrive keyed by SKU, and each one becomes a BillingProduct with the mapped
        // billing type and Amazon's price; the list follows the map's iteration order, not the
        // order of the request.
        for(Map.Entry<String, Product> entry : productData.entrySet()) {
            int billingType = getBillingType(entry.getValue().getProductType());
            billingProducts.add(new BillingProduct(entry.getKey(), billingType, entry.getValue().getPrice()));
        }
        mListener.onProductDetailsResponse(responseCode, billingProducts);
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        final Receipt receipt = purchaseResponse.getReceipt();
        // On success the receipt is checked by the server before Amazon is told the item is
        // fulfilled; any other status goes to the else branch with code 1.
        if(purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            final BillingProduct product = new BillingProduct(receipt.getSku(), getBillingType(receipt.getProductType()));
            // Validation runs on an IO thread, and its result is handled on the main thread, so
            // the listener calls below run on the UI thread.
            validateReceipt(receipt, purchaseResponse.getUserData()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object response) {
                            int responseCode;
                            //If the receipt is successfully validated, notify Amazon to fulfill
                            if(((Response) response).isSuccessful()) {
                                responseCode = 0;
                                PurchasingService.notifyFulfillment(receipt.getSku(), FulfillmentResult.FULFILLED);
                            }
                            else {
                                responseCode = 3;
                            }
                            mListener.onPurchaseComplete(responseCode, product);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable o) {
                            Throwable t = (Throwable)o;
                            //TODO: Log errors here
                            mListener.onPurchaseComplete(3, product);
                        }
                    });
        }
        else {
            // A failed response may lack a receipt, and then the SKU is taken from the map and its
            // entry is removed; for a request id that is not in the map, the SKU is null.
            String sku = receipt != null ? receipt.getSku() : mRequestIdSKUMap.remove(purchaseResponse.getRequestId());
            BillingProduct product = new BillingProduct(sku);
            mListener.onPurchaseComplete(1, product);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // A failed history request reports code 1 and false without contacting the server.
        if(purchaseUpdatesResponse.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            mListener.onUpdatePurchaseResponse(1, false);
            return;
        }

        // Each receipt becomes JSON (plus a subscription period for subscriptions) and is
        // Base64-encoded on its own. The encoded strings are then gathered into a "receipts"
        // array, the whole object is Base64-encoded again, and a single request sends it to
        // FulfillmentService.
        Observable.from(purchaseUpdatesResponse.getReceipts())
                .map(new Func1<Receipt, String>() {
                    @Override
                    public String call(Receipt receipt) {
                        try {
                            JSONObject receiptJson = receiptToJson(receipt, purchaseUpdatesResponse.getUserData());
                            if(receipt.getProductType() == ProductType.SUBSCRIPTION) {
                                addSubscriptionPeriodToJson(receiptJson, receipt);
                            }
                            // Base64.DEFAULT breaks long output into lines, and the nested strings
                            // keep those line breaks as they are.
                            return new String(Base64.encode(receiptJson.toString().getBytes(), Base64.DEFAULT));
                        } catch (JSONException e) {
                            // Exceptions.propagate wraps the checked JSONException so that it
                            // reaches the error callback below, which reports code 1.
                            throw Exceptions.propagate(e);
                        }
                    }
                })
                .toList()
                .map(new Func1<List<String>, String>() {
                    @Override
                    public String call(List<String> encodedReceipts) {
                        JSONObject encodedJson = new JSONObject();
                        JSONArray receipts = new JSONArray();
                        for(String receipt : encodedReceipts) {
                             receipts.put(receipt);
                        }
                        try {
                            encodedJson.put("receipts", receipts);
                        } catch (JSONException e) {
                            throw Exceptions.propagate(e);
                        }
                        return Base64.encodeToString(encodedJson.toString().getBytes(), Base64.DEFAULT);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<Response<Void>>>() {
                    @Override
                    public Observable<Response<Void>> call(String encodedReceipts) {
                        return FulfillmentService.Companion.getService().updateAmazonPurchases(encodedReceipts);
                    }
                })
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object response) {
                        // An HTTP success gives 0 and true, and any other HTTP status gives 3 and
                        // false; errors, including JSON failures, give 1 and false.
                        if(((Response) response).isSuccessful()) {
                            mListener.onUpdatePurchaseResponse(0, true);
                        }
                        else {
                            mListener.onUpdatePurchaseResponse(3, false);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        //TODO: Log error here
                        mListener.onUpdatePurchaseResponse(1, false);
                    }
                });

        // Amazon returns the history in pages. The next page is requested right away without
        // waiting for this page's upload, and it arrives as another call of this method that is
        // uploaded separately.
        if(purchaseUpdatesResponse.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        }
    }

    /**
     * defer builds the JSON and chooses the endpoint only when something subscribes, so in
     * onPurchaseResponse that work runs on the IO scheduler. JSON failures come out as Observable
     * errors rather than thrown exceptions.
     */
    public Observable<Response<Void>> validateReceipt(final Receipt receipt, final UserData userData) {
        return Observable.defer(new Func0<Observable<Response<Void>>>() {
            @Override
            public Observable<Response<Void>> call() {
                JSONObject requestJson;
                try {
                    requestJson = receiptToJson(receipt, userData);
                } catch (JSONException e) {
                    return Observable.error(e);
                }

                // Stays empty for product types other than entitled and subscription, so for those
                // types nothing is emitted and the subscriber's success callback does not run.
                Observable<Response<Void>> serviceResponse = Observable.empty();
                if(receipt.getProductType() == ProductType.ENTITLED) {
                    String encodedReceipt = Base64.encodeToString(requestJson.toString().getBytes(), Base64.DEFAULT);
                    serviceResponse = FulfillmentService.Companion.getService().verifyAmazonIssuePurchase(receipt.getSku(), encodedReceipt);
                }
                else if(receipt.getProductType() == ProductType.SUBSCRIPTION) {
                    try {
                        addSubscriptionPeriodToJson(requestJson, receipt);
                    } catch (JSONException e) {
                        return Observable.error(e);
                    }
                    String encodedReceipt = Base64.encodeToString(requestJson.toString().getBytes(), Base64.DEFAULT);
                    serviceResponse = FulfillmentService.Companion.getService().verifyAmazonSubscriptionPurchase(receipt.getSku(), encodedReceipt);
                }
                return serviceResponse;
            }
        });
    }

    /**
     * Builds the request body shared by validation and the history upload: the Amazon user id, the
     * receipt id as "token", the product type's enum name as "itemType", and the SKU.
     */
    public static JSONObject receiptToJson(final Receipt receipt, final UserData userData) throws JSONException {
        JSONObject requestJson = new JSONObject();
        requestJson.put("userId", userData.getUserId());
        requestJson.put("token", receipt.getReceiptId());
        requestJson.put("itemType", receipt.getProductType().toString());
        requestJson.put("sku", receipt.getSku());
        return requestJson;
    }

    public static String formatPeriodDate(Date date) {
        // Returns null for a null date, and org.json's put removes the key when given null, so a
        // subscription with no cancel date ends up with no "endDate".
        if(date == null) {
            return null;
        }
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe and
        // this method is called from IO threads; it uses a fixed US locale and the default time
        // zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return formatter.format(date);
    }

    /**
     * Adds a "subscriptionPeriod" object running from the purchase date to the cancel date; it
     * changes the passed object and returns that same object.
     */
    public static JSONObject addSubscriptionPeriodToJson(final JSONObject facadeJson, final Receipt receipt) throws JSONException {
        JSONObject period = new JSONObject();
        period.put("startDate", formatPeriodDate(receipt.getPurchaseDate()));
        period.put("endDate", formatPeriodDate(receipt.getCancelDate()));
        facadeJson.put("subscriptionPeriod", period);
        return facadeJson;
    }

    public static int getResponseCode(final PurchaseResponse.RequestStatus status) {
        int result = 1;
        // Maps by the enum's ordinal, not by its constants, so reordering the enum changes the
        // results. For example, ordinal 2 gives 5, ordinal 3 gives 6, and any ordinal above 3
        // keeps the default of 1.
        switch(status.ordinal()) {
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
            case 2:
                result = 5;
                break;
            case 3:
                result = 6;
                break;
        }
        return result;
    }

    public static int getBillingType(final ProductType type) {
        int billingType = -1;
        // Also maps by ordinal: 0 gives 2, 1 gives 0, 2 gives 1, and any other ordinal gives -1.
        switch(type.ordinal()) {
            case 0:
                billingType = 2;
                break;
            case 1:
                billingType = 0;
                break;
            case 2:
                billingType = 1;
                break;
        }
        return billingType;
    }
}
