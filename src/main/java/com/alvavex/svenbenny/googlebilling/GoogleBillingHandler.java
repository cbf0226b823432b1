/*
 * Connects BillingManager to Google Play. init binds to GoogleBillingService, whose BillingClient
 * is connected in onServiceConnected, and every later request checks isReady first. Product
 * details and owned purchases are queried once per sku type, and shared counters merge the answers
 * so the listener is called once. A purchase flow remembers its product in mPurchasingProduct
 * until the result arrives in handlePurchaseDataResponse. Only purchases that the backend accepts
 * are acknowledged, written as owned to the owned_items preferences and, for subscriptions, kept
 * as subscription details.
 */
package com.alvavex.svenbenny.googlebilling;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.alvavex.fulfillmentkit.util.SubscriptionDetails;
import com.alvavex.svenbenny.billingmanager.BillingManager;
import com.alvavex.svenbenny.billingmanager.BillingProduct;
import com.alvavex.svenbenny.billingmanager.IBillingHandler;
import com.alvavex.svenbenny.billingmanager.IBillingHandlerListener;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Google Play store plugin of BillingManager. The Play BillingClient lives in GoogleBillingService,
 * which this handler binds to; purchases are verified by the backend (FulfillmentService) on an io
 * thread before they are acknowledged and reported as owned.
 */
public class GoogleBillingHandler implements IBillingHandler, ServiceConnection {

    public static final String LOG_TAG = GoogleBillingHandler.class.getSimpleName();
    /**
     * Static and public, so any caller can turn logDebug output on for every instance.
     */
    public static boolean DEBUG = false;

    // Owned skus are kept in the same preferences the IssueManager edits.
    public static final String PREFS_FILE = "owned_items";
    /**
     * Preference keys of two string sets of owned skus, one per billing type; getOwnedKey picks
     * between them.
     */
    public static final String OWNED_SKUS_INAPP = "owned_skus_inapp";
    public static final String OWNED_SKUS_SUBS = "owned_skus_subs";

    // Response codes of IBillingHandlerListener.
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_ERROR = 1;
    public static final int RESPONSE_VERIFICATION_FAILED = 3;
    public static final int RESPONSE_USER_CANCELED = 4;
    public static final int RESPONSE_ITEM_UNAVAILABLE = 5;
    public static final int RESPONSE_ALREADY_OWNED = 6;

    /**
     * Application context set by init; it stays null until then, and isProductOwned checks for
     * that.
     */
    public Context mContext;
    public IBillingHandlerListener mListener;
    /**
     * mService and mBillingClient are set in onServiceConnected and cleared on disconnect or
     * destroy, so isReady is false outside that window.
     */
    public GoogleBillingService mService;
    public BillingClient mBillingClient;
    /**
     * True only after bindService succeeded and until unbindService runs; notifyApplicationDestroy
     * uses it so it never unbinds twice.
     */
    public boolean isBound = false;

    /* details of the products asked for, needed to launch the purchase flow */
    public Map<String, SkuDetails> mSkuDetailsCache = new HashMap<String, SkuDetails>();
    /* the product of the purchase flow in progress */
    public BillingProduct mPurchasingProduct;

    public static void logDebug(String msg) {
        if (DEBUG) {
            Log.d(LOG_TAG, msg);
        }
    }

    @Override
    public void init(Context context, String key, IBillingHandlerListener listener) {
        // The application context is kept so the handler holds no activity.
        mContext = context.getApplicationContext();
        mListener = listener;
        // Prepared here because addSubscriptionDetails reads and rewrites its stored JSON later.
        SubscriptionDetails.INSTANCE.init(mContext);
        // The result of the init arrives in onServiceConnected, once the billing client connected.
        isBound = mContext.bindService(new Intent(mContext, GoogleBillingService.class), this,
                Context.BIND_AUTO_CREATE);
        // When the bind fails, onServiceConnected never comes, so the failure is reported right
        // away.
        if (!isBound) {
            mListener.onInitialized(BillingManager.RESPONSE_FAIL);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A binder of another type cannot give the service, so init reports a failure here and
        // does not crash on the cast.
        if (!(binder instanceof GoogleBillingService.GoogleBillingBinder)) {
            mListener.onInitialized(BillingManager.RESPONSE_FAIL);
            return;
        }
        // The handler is passed to the service, which reports purchase flow results back through
        // handlePurchaseDataResponse.
        mService = ((GoogleBillingService.GoogleBillingBinder) binder).getService(this);
        mBillingClient = mService.getBillingClient();
        // A successful bind calls onInitialized only from this callback, so BillingManager learns
        // the result after both the bind and the client connection.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                logDebug("Billing setup finished: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mListener.onInitialized(BillingManager.RESPONSE_OK);
                } else {
                    mListener.onInitialized(BillingManager.RESPONSE_FAIL);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Requests made while disconnected answer with an error; the next init reconnects.
                logDebug("Billing service disconnected");
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing both makes isReady false, so later requests answer RESPONSE_ERROR and never
        // touch a dead client.
        mService = null;
        mBillingClient = null;
    }

    public boolean isReady() {
        // Both the reference and the client's own connection state must hold; a client that lost
        // its connection answers false.
        return mBillingClient != null && mBillingClient.isReady();
    }

    @Override
    public void getProductDetails(final Collection<BillingProduct> products) {
        // An empty collection would start no query and leave pending at 0, so the listener would
        // never be called; it is answered with an error here instead.
        if (products.isEmpty() || !isReady()) {
            mListener.onProductDetailsResponse(RESPONSE_ERROR, products);
            return;
        }
        final List<String> inappSkus = new ArrayList<String>();
        final List<String> subsSkus = new ArrayList<String>();
        // Each sku goes to the query of its type; anything that is not a subscription is queried
        // as an in-app item.
        for (BillingProduct product : products) {
            if (product.getType() == BillingProduct.BILLING_TYPE_SUBSCRIPTION) {
                subsSkus.add(product.getSku());
            } else {
                inappSkus.add(product.getSku());
            }
        }
        // One query per sku type; the listener is answered once both have returned.
        final List<BillingProduct> result = new ArrayList<BillingProduct>();
        // pending starts at the number of queries that will run, 2 for a mix of types and 1 for a
        // single type. Single-element arrays let the anonymous listener change these values.
        final int[] pending = {(inappSkus.isEmpty() ? 0 : 1) + (subsSkus.isEmpty() ? 0 : 1)};
        final int[] responseCode = {RESPONSE_OK};
        SkuDetailsResponseListener detailsListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList != null) {
                        for (SkuDetails details : skuDetailsList) {
                            mSkuDetailsCache.put(details.getSku(), details);
                            // Caching the details lets purchaseItem launch the flow later without
                            // another query.
                            result.add(toBillingProduct(details));
                        }
                    }
                } else {
                    // A failing query only overwrites the code, so products from the other query
                    // are still delivered with it. Example: in-app OK with 2 products and subs
                    // ITEM_UNAVAILABLE give code 5 and a list of 2.
                    responseCode[0] = getResponseCode(billingResult);
                }
                // Both queries share this listener; the call that brings pending to 0 answers
                // once, with the products from every successful query.
                pending[0]--;
                if (pending[0] == 0) {
                    logDebug("Product details: " + result.size() + "/" + products.size());
                    mListener.onProductDetailsResponse(responseCode[0], result);
                }
            }
        };
        if (!inappSkus.isEmpty()) {
            mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(inappSkus)
                    .setType(BillingClient.SkuType.INAPP).build(), detailsListener);
        }
        if (!subsSkus.isEmpty()) {
            mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(subsSkus)
                    .setType(BillingClient.SkuType.SUBS).build(), detailsListener);
        }
    }

    /**
     * Takes the type from the details' type string and the price as the formatted string, and
     * turns the micro amount into a string: 0.99 becomes "990000".
     */
    public static BillingProduct toBillingProduct(SkuDetails details) {
        BillingProduct product = new BillingProduct(details.getSku(),
                BillingProduct.getBillingTypeFromString(details.getType()), details.getPrice());
        product.setPriceCurrencyCode(details.getPriceCurrencyCode());
        product.setPriceAmountMicros(String.valueOf(details.getPriceAmountMicros()));
        product.setSubscriptionPeriod(details.getSubscriptionPeriod());
        return product;
    }

    @Override
    public void purchaseItem(final Activity activity, final BillingProduct product, String developerPayload) {
        if (!isReady()) {
            mListener.onPurchaseComplete(RESPONSE_ERROR, product);
            return;
        }
        // Details cached by getProductDetails or an earlier purchase skip the extra round trip.
        SkuDetails details = mSkuDetailsCache.get(product.getSku());
        if (details != null) {
            launchPurchaseFlow(activity, product, details);
            return;
        }
        // The purchase flow needs the product details: ask for them first.
        List<String> skus = new ArrayList<String>();
        skus.add(product.getSku());
        // A subscription sku is queried as SUBS and any other as INAPP, the same split
        // getProductDetails uses.
        String type = product.getType() == BillingProduct.BILLING_TYPE_SUBSCRIPTION
                ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            mListener.onPurchaseComplete(getResponseCode(billingResult), product);
                            return;
                        }
                        if (skuDetailsList != null) {
                            for (SkuDetails d : skuDetailsList) {
                                mSkuDetailsCache.put(d.getSku(), d);
                            }
                        }
                        // The sku is looked up in the cache rather than in the list, so an answer
                        // without it reports RESPONSE_ITEM_UNAVAILABLE.
                        SkuDetails found = mSkuDetailsCache.get(product.getSku());
                        if (found == null) {
                            mListener.onPurchaseComplete(RESPONSE_ITEM_UNAVAILABLE, product);
                        } else {
                            launchPurchaseFlow(activity, product, found);
                        }
                    }
                });
    }

    public void launchPurchaseFlow(Activity activity, BillingProduct product, SkuDetails details) {
        // Set before the launch so handlePurchaseDataResponse can link the result to this product;
        // a failed launch clears it so no later result is matched to it.
        mPurchasingProduct = product;
        BillingResult result = mBillingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(details).build());
        logDebug("Launch billing flow: " + result.getResponseCode());
        // On OK the result comes later through GoogleBillingService.onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mPurchasingProduct = null;
            mListener.onPurchaseComplete(getResponseCode(result), product);
        }
    }

    /*
     * Called by GoogleBillingService with the result of a purchase flow.
     */
    public void handlePurchaseDataResponse(BillingResult billingResult, List<Purchase> purchases) {
        // The flow product is taken and cleared first, so a flow's product is matched at most
        // once; a later call before the next flow gets null and relies on getPurchasedProduct's
        // other cases.
        final BillingProduct product = mPurchasingProduct;
        mPurchasingProduct = null;
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null
                || purchases.isEmpty()) {
            // OK with no purchases still counts as a failure and is reported as RESPONSE_ERROR;
            // other store codes are mapped by getResponseCode, so USER_CANCELED becomes 4. The
            // product may be null here.
            int responseCode = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    ? RESPONSE_ERROR : getResponseCode(billingResult);
            mListener.onPurchaseComplete(responseCode, product);
            return;
        }
        // Each purchase is verified on its own, so the listener gets one call per purchase, in
        // whatever order the verifications finish.
        for (final Purchase purchase : purchases) {
            final BillingProduct purchased = getPurchasedProduct(purchase, product);
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                // A pending purchase is not paid yet: it is not verified nor owned.
                logDebug("Purchase pending: " + purchased.getSku());
                mListener.onPurchaseComplete(RESPONSE_ERROR, purchased);
                continue;
            }
            // Lists of one keep the shape that verifyPurchases shares with onOwnedPurchases, where
            // result i belongs to purchase i.
            verifyPurchases(singletonList(purchase), singletonList(purchased))
                    .subscribe(new Action1<List<Boolean>>() {
                        @Override
                        public void call(List<Boolean> verified) {
                            // Only an accepted purchase is acknowledged and marked owned; a
                            // rejected or failed verification leaves the stored ownership
                            // unchanged.
                            if (verified.get(0)) {
                                onPurchaseVerified(purchase, purchased);
                                mListener.onPurchaseComplete(RESPONSE_OK, purchased);
                            } else {
                                mListener.onPurchaseComplete(RESPONSE_VERIFICATION_FAILED, purchased);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e(LOG_TAG, "Purchase verification failed", throwable);
                            mListener.onPurchaseComplete(RESPONSE_VERIFICATION_FAILED, purchased);
                        }
                    });
        }
    }

    /*
     * The product a purchase is for: the one of the purchase flow when the skus match, otherwise
     * one made from the purchase and the known product details.
     */
    public BillingProduct getPurchasedProduct(Purchase purchase, BillingProduct flowProduct) {
        // Only the first sku counts; a purchase that lists no sku is matched to the flow product
        // when there is one.
        String sku = purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0);
        if (flowProduct != null && (sku == null || sku.equals(flowProduct.getSku()))) {
            return flowProduct;
        }
        // A sku that does not match the flow product is built from cached details, or else becomes
        // a product that knows only its sku.
        SkuDetails details = mSkuDetailsCache.get(sku);
        if (details != null) {
            return toBillingProduct(details);
        }
        return new BillingProduct(sku);
    }

    /*
     * Sends the purchases to the backend on an io thread; the results (one per purchase, true if
     * verified) are delivered on the main thread.
     */
    public Observable<List<Boolean>> verifyPurchases(final List<Purchase> purchases,
                                                     final List<BillingProduct> products) {
        // fromCallable runs nothing until subscribe, and every subscribe sends the purchases
        // again; each caller here subscribes once.
        return Observable.fromCallable(new Callable<List<Boolean>>() {
            @Override
            public List<Boolean> call() {
                List<Boolean> result = new ArrayList<Boolean>();
                // The service is fetched once per batch. purchases and products must have the same
                // length because they are paired by index.
                FulfillmentService service = FulfillmentService.Companion.getService();
                for (int i = 0; i < purchases.size(); i++) {
                    Purchase purchase = purchases.get(i);
                    // The backend is told whether to check the purchase as a subscription or as a
                    // one-time purchase, based on the product's type.
                    String type = products.get(i).getType() == BillingProduct.BILLING_TYPE_SUBSCRIPTION
                            ? FulfillmentService.SUBSCRIPTION : FulfillmentService.PURCHASE;
                    // Without the fulfillment service the purchase counts as not verified.
                    boolean verified = service != null
                            && service.verifyGooglePurchase(type, purchase.getOriginalJson(), purchase.getSignature());
                    logDebug("Purchase " + products.get(i).getSku() + " verified: " + verified);
                    result.add(verified);
                }
                return result;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /*
     * A purchase the backend accepted: acknowledge it, mark it owned and keep its subscription data.
     */
    public void onPurchaseVerified(Purchase purchase, BillingProduct product) {
        // Ownership is recorded even when acknowledge does nothing, for a purchase already
        // acknowledged or a client that is not ready.
        acknowledge(purchase);
        setOwned(product, true);
        if (product.getType() == BillingProduct.BILLING_TYPE_SUBSCRIPTION) {
            addSubscriptionDetails(purchase, product);
        }
    }

    public void acknowledge(Purchase purchase) {
        // Purchases already acknowledged need no second request. The response is only logged, so
        // nothing here depends on whether the acknowledgement worked.
        if (purchase.isAcknowledged() || !isReady()) {
            return;
        }
        mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build(),
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        logDebug("Acknowledge: " + billingResult.getResponseCode());
                    }
                });
    }

    public void addSubscriptionDetails(Purchase purchase, BillingProduct product) {
        // The singleton's four lists grow together, so index i of each one belongs to the same
        // purchase; onOwnedPurchases clears them before a restore fills them again.
        GoogleBillingSubsDetails subsDetails = GoogleBillingSubsDetails.getInstance();
        subsDetails.addToSkuList(product.getSku());
        subsDetails.addToPurchaseDataList(purchase.getOriginalJson());
        subsDetails.addToSignatureList(purchase.getSignature());
        subsDetails.addToPurchaseTokenList(purchase.getPurchaseToken());

        // The stored entry (the purchase data, which carries the productId) replaces an older one
        // of the same product; IssueManager posts it to the backend.
        HashSet<String> stored = new HashSet<String>();
        // Example: stored entries for skus a and b, plus a new purchase of a, leave the entry of b
        // and the new entry of a.
        for (String json : SubscriptionDetails.INSTANCE.getJson()) {
            try {
                if (!product.getSku().equals(new JSONObject(json).optString("productId"))) {
                    stored.add(json);
                }
            } catch (JSONException e) {
                // drop entries that are not valid JSON
            }
        }
        // Because the result is a HashSet, an entry identical to the new JSON is kept only once.
        stored.add(purchase.getOriginalJson());
        SubscriptionDetails.INSTANCE.setJson(stored);
    }

    public static String getOwnedKey(BillingProduct product) {
        // Any type other than subscription counts as in-app.
        return product.getType() == BillingProduct.BILLING_TYPE_SUBSCRIPTION ? OWNED_SKUS_SUBS : OWNED_SKUS_INAPP;
    }

    public Set<String> getOwnedSkus(String key) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The set is copied because the one returned by getStringSet must not be modified;
        // setOwned edits this copy and writes it back.
        return new HashSet<String>(preferences.getStringSet(key, new HashSet<String>()));
    }

    /**
     * Reads the whole set, changes it and writes it back. apply updates the values in memory at
     * once, so a second setOwned right after reads the new set.
     */
    public void setOwned(BillingProduct product, boolean owned) {
        String key = getOwnedKey(product);
        Set<String> skus = getOwnedSkus(key);
        if (owned) {
            skus.add(product.getSku());
        } else {
            skus.remove(product.getSku());
        }
        mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putStringSet(key, skus).apply();
    }

    @Override
    public void updatePurchases() {
        if (!isReady()) {
            mListener.onUpdatePurchaseResponse(RESPONSE_ERROR, false);
            return;
        }
        // The owned purchases of both sku types are collected, then sent to the backend together.
        final List<Purchase> purchases = new ArrayList<Purchase>();
        final List<BillingProduct> products = new ArrayList<BillingProduct>();
        // There are always two queries, one per type, and the shared counter answers once after
        // both, as in getProductDetails.
        final int[] pending = {2};
        final int[] responseCode = {RESPONSE_OK};
        final String[] types = {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS};
        for (final String type : types) {
            mBillingClient.queryPurchasesAsync(type, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (list != null) {
                            for (Purchase purchase : list) {
                                // Pending purchases and purchases without a sku are left out, so
                                // onOwnedPurchases counts them as not owned.
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                                        || purchase.getSkus().isEmpty()) {
                                    continue;
                                }
                                purchases.add(purchase);
                                // The type comes from the query, because a Purchase does not carry
                                // its sku type.
                                products.add(new BillingProduct(purchase.getSkus().get(0),
                                        BillingProduct.getBillingTypeFromString(type)));
                            }
                        }
                    } else {
                        // Any failed query turns the whole update into an error, and
                        // onOwnedPurchases then leaves the stored skus unchanged.
                        responseCode[0] = getResponseCode(billingResult);
                    }
                    pending[0]--;
                    if (pending[0] == 0) {
                        onOwnedPurchases(responseCode[0], purchases, products);
                    }
                }
            });
        }
    }

    public void onOwnedPurchases(int responseCode, final List<Purchase> purchases,
                                 final List<BillingProduct> products) {
        if (responseCode != RESPONSE_OK) {
            mListener.onUpdatePurchaseResponse(responseCode, false);
            return;
        }
        // What the store owns now replaces the owned skus kept so far.
        final Set<String> oldInapp = getOwnedSkus(OWNED_SKUS_INAPP);
        final Set<String> oldSubs = getOwnedSkus(OWNED_SKUS_SUBS);
        Set<String> inapp = new HashSet<String>();
        Set<String> subs = new HashSet<String>();
        for (BillingProduct product : products) {
            (product.getType() == BillingProduct.BILLING_TYPE_SUBSCRIPTION ? subs : inapp).add(product.getSku());
        }
        // The owned skus are written before verification, so every sku the store lists counts as
        // owned whatever the backend answers.
        mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putStringSet(OWNED_SKUS_INAPP, inapp)
                .putStringSet(OWNED_SKUS_SUBS, subs)
                .apply();
        final boolean ownedChanged = !oldInapp.equals(inapp) || !oldSubs.equals(subs);
        // Cleared before verification, so the subscription lists are rebuilt only from the
        // purchases verified in this pass.
        GoogleBillingSubsDetails.getInstance().clearLists();
        // With nothing to verify, the result is only whether the stored sets changed; an empty
        // store answer when skus were stored reports true.
        if (purchases.isEmpty()) {
            mListener.onUpdatePurchaseResponse(RESPONSE_OK, ownedChanged);
            return;
        }
        verifyPurchases(purchases, products).subscribe(new Action1<List<Boolean>>() {
            @Override
            public void call(List<Boolean> verified) {
                boolean anyVerified = false;
                for (int i = 0; i < purchases.size(); i++) {
                    // Results pair with purchases and products by index, as verifyPurchases builds
                    // them.
                    if (verified.get(i)) {
                        anyVerified = true;
                        onPurchaseVerified(purchases.get(i), products.get(i));
                    }
                }
                mListener.onUpdatePurchaseResponse(RESPONSE_OK, ownedChanged || anyVerified);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(LOG_TAG, "Purchase verification failed", throwable);
                // After a verification error the sets written above stay, and the flag reports
                // only whether they changed.
                mListener.onUpdatePurchaseResponse(RESPONSE_VERIFICATION_FAILED, ownedChanged);
            }
        });
    }

    @Override
    public boolean isProductOwned(BillingProduct product) throws UnsupportedOperationException {
        // Before init there is no context to read the preferences with, so nothing counts as
        // owned. Ownership comes only from the stored sets and never from the store.
        if (mContext == null) {
            return false;
        }
        return getOwnedSkus(getOwnedKey(product)).contains(product.getSku());
    }

    @Override
    public void handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
        // Nothing to do: the billing client reports purchases through GoogleBillingService.
    }

    @Override
    public void notifyApplicationDestroy() {
        // Unbinding only while bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that is not registered.
        if (isBound) {
            mContext.unbindService(this);
            isBound = false;
        }
        mService = null;
        mBillingClient = null;
    }

    /*
     * Maps a Play billing response to the codes of IBillingHandlerListener.
     */
    public static int getResponseCode(BillingResult billingResult) {
        // Store codes with no listener equivalent, such as SERVICE_UNAVAILABLE or DEVELOPER_ERROR,
        // all become RESPONSE_ERROR.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                return RESPONSE_OK;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return RESPONSE_USER_CANCELED;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return RESPONSE_ITEM_UNAVAILABLE;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return RESPONSE_ALREADY_OWNED;
            default:
                return RESPONSE_ERROR;
        }
    }

    /**
     * Builds a mutable list holding one item, for the verifyPurchases call of a single purchase.
     */
    private static <T> List<T> singletonList(T item) {
        List<T> list = new ArrayList<T>();
        list.add(item);
        return list;
    }
}
