/*
 * Routes in-app billing calls to one store handler, Amazon or Google, chosen by init, and relays
 * the handler's callbacks back to the caller's listeners. The shared singleton passes itself to
 * the handler as listener, so results arrive in the on... methods, which call the waiting listener
 * and then clear its static field. A non-null listener field marks a request of that kind as
 * running, and extra details requests wait in a FIFO queue. Callers must call init and wait for
 * the init-complete event with an OK code, since most methods do nothing or return false until
 * then.
 */
package com.alvavex.svenbenny.billingmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvavex.svenbenny.amazon.AmazonBillingHandler;
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;
import com.alvavex.svenbenny.googlebilling.GoogleBillingHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;


public class BillingManager implements IBillingHandlerListener {

    /**
     * RESPONSE_OK is compared against handler codes in onInitialized and onProductDetailsResponse;
     * RESPONSE_PURCHASE_IN_PROGRESS is what purchase sends when one is already running.
     */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_FAIL = 1000;
    public static final int RESPONSE_PURCHASE_IN_PROGRESS = 1001;

    /**
     * Holds a deferred details call so onProductDetailsResponse can replay it through
     * getBillingDetails with the same products and listener.
     */
    public class ProductDetailsRequest {
        public Collection<BillingProduct> products;
        public BillingDetailsListener listener;
        public ProductDetailsRequest(Collection<BillingProduct> p, BillingDetailsListener l) {
            products = p;
            listener = l;
        }
    }

    public interface BillingDetailsListener {
        void onBillingDetailsResponse(int responsCode, Collection<BillingProduct> products);
    }

    public interface PurchaseListener {
        void onPurchaseResponse(int responseCode, BillingProduct product);
    }

    public interface UpdateListener {
        void onUpdateResponse(int responseCode, boolean success);
    }

    /**
     * Plugin types accepted by init; any other value matches no case, selects no handler and
     * leaves the manager uninitialized.
     */
    public static final int NONE = 0;
    public static final int AMAZON = 1;
    public static final int GOOGLE = 2;

    /**
     * Listener of the running request of each kind; null means idle, and each is cleared right
     * after its callback fires, so a new request of that kind can start.
     */
    public static BillingDetailsListener sBillingDetailsListener;
    public static PurchaseListener sPurchaseListener;

    public static UpdateListener sUpdateListener;

    /**
     * Active store handler; while it is set, init returns at once.
     */
    public static IBillingHandler sBillingHandler;

    /**
     * Details keyed by sku, filled only from OK responses; entries are never removed here.
     */
    public Map<String, BillingProduct> mProductDetailCache = new HashMap<String, BillingProduct>();
    /**
     * Details requests waiting for the running one to finish, served first in, first out.
     */
    public Queue<ProductDetailsRequest> mProductDetailsQueue = new ArrayDeque<ProductDetailsRequest>();

    public static final BillingManager INSTANCE = new BillingManager();

    public static final String LOG_TAG = BillingManager.class.getSimpleName();
    /**
     * Also copied into GoogleBillingHandler in init and setDebug.
     */
    public static boolean DEBUG = false;

    public static void logDebug(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void setDebug(boolean showLogs) {
        DEBUG = showLogs;
        // Only an existing Google handler is updated here; before init, the value is picked up
        // when init creates the handler.
        if (isInitialized && GoogleBillingHandler.class.isInstance(sBillingHandler)) {
            GoogleBillingHandler.DEBUG = showLogs;
        }
    }

    /**
     * Set only by onInitialized, true just for an OK code; a non-null sBillingHandler does not
     * mean this is true yet.
     */
    public static boolean isInitialized = false;

    /*
     * Returns false if the manager is not initialized. Otherwise the details are requested right away,
     * or the request is queued while another one is running.
     */
    public boolean enqueueGetProductDetails(Collection<BillingProduct> products,
                                         BillingDetailsListener listener) {
        // Example: while a details call is running, a second call is queued and returns the
        // queue's add result, which is true for an ArrayDeque; when idle, the call runs at once
        // and returns true.
        if (isInitialized) {
            if (sBillingDetailsListener == null) {
                this.getBillingDetails(products, listener);
            } else {
                logDebug(LOG_TAG, "Adding product details call to queue");
                return mProductDetailsQueue.add(new ProductDetailsRequest(products, listener));
            }
            return true;
        }
        return false;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /*
     * Initialize this billing manager with the handler for the given plugin type.
     * It is up to the caller to determine which type of plugin is appropriate.
     */
    public void init(int pluginType, Context context) {
        // A handler left from an earlier init blocks re-init until onDestroy clears it.
        if (sBillingHandler != null) {
            // already initialized, just return
            return;
        }
        switch (pluginType) {
            case NONE:
                isInitialized = false;
                break;
            case AMAZON:
                sBillingHandler = new AmazonBillingHandler();
                break;
            case GOOGLE:
                GoogleBillingHandler.DEBUG = DEBUG;
                sBillingHandler = new GoogleBillingHandler();
                break;
        }
        // The handler reports back through onInitialized on this instance, which sets
        // isInitialized and posts the event.
        if (sBillingHandler != null) {
            sBillingHandler.init(context, null, this);
        }
    }

    /*
     * convenience method for applications to determine that the user has bought/subscribed to the sku
     */
    public boolean isProductOwned(BillingProduct product) throws UnsupportedOperationException {
        if (isInitialized) {
            return sBillingHandler.isProductOwned(product);
        } else {
            return false;
        }
    }

    public void purchase(final Activity activity,
                         final BillingProduct product,
                         final PurchaseListener purchaseListener) {

        // A second purchase while one is pending is answered at once with
        // RESPONSE_PURCHASE_IN_PROGRESS, and the running purchase is left untouched.
        if (sPurchaseListener != null) {
            purchaseListener.onPurchaseResponse(RESPONSE_PURCHASE_IN_PROGRESS, product);
        } else {
            // Stored before the handler call so a result arriving through onPurchaseComplete finds
            // the listener.
            sPurchaseListener = purchaseListener;
            sBillingHandler.purchaseItem(activity, product, null);
        }
    }

    /*
     * Asks the handler to update the owned purchases; the listener gets the result.
     * Responds busy (2) while an update is already running.
     */
    public void updatePurchases(final UpdateListener listener) {
        if (isInitialized) {
            if (sUpdateListener != null) {
                listener.onUpdateResponse(2, false);
            } else {
                sUpdateListener = listener;
                sBillingHandler.updatePurchases();
            }
        }
    }

    /*
     * Find the details of the passed items in the store currently in use.
     * Cached details are returned at once, the rest is requested from the handler.
     */
    public void getBillingDetails(final Collection<BillingProduct> products,
                                  BillingDetailsListener listener) {
        if (isInitialized) {
            if (sBillingDetailsListener != null) {
                logDebug(LOG_TAG, "Already getting billing details, respond busy");
                listener.onBillingDetailsResponse(2, products);
            } else {
                ArrayList<BillingProduct> products_cached = new ArrayList<BillingProduct>();
                // Starts as a copy of all products; cached ones are removed, leaving only those to
                // fetch.
                ArrayList<BillingProduct> products_remote = new ArrayList<BillingProduct>(products);
                // Example: for skus A, B, C with only B cached, the listener first gets [B] with
                // RESPONSE_OK, then A and C go to the handler and the listener is called again
                // from onProductDetailsResponse, so one request can produce two callbacks.
                for (BillingProduct p : products) {
                    if (mProductDetailCache.containsKey(p.getSku())) {
                        products_cached.add(mProductDetailCache.get(p.getSku()));
                        products_remote.remove(p);
                    }
                }
                if (!products_cached.isEmpty()) {
                    logDebug(LOG_TAG, "Found objects in cache " + products_cached.size() + "/" + products.size());
                    listener.onBillingDetailsResponse(RESPONSE_OK, products_cached);
                }
                if (!products_remote.isEmpty()) {
                    logDebug(LOG_TAG, "Requesting details from handler " + products_remote.size() + "/" + products.size());
                    // Set only when something must be fetched; a fully cached request leaves the
                    // manager idle.
                    sBillingDetailsListener = listener;
                    sBillingHandler.getProductDetails(products_remote);
                }
            }
        }
    }

    @Override
    public void onUpdatePurchaseResponse(int responseCode, boolean success) {
        // A response with no waiting listener is dropped.
        if (sUpdateListener != null) {
            sUpdateListener.onUpdateResponse(responseCode, success);
            sUpdateListener = null;
        }
    }

    @Override
    public void onInitialized(int responseCode) {
        // Any non-OK code leaves the manager uninitialized; the event carries the raw code either
        // way.
        isInitialized = (RESPONSE_OK == responseCode);
        BillingManagerInitCompleteEvent event = new BillingManagerInitCompleteEvent();
        event.mResponscode = responseCode;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onProductDetailsResponse(int responseCode, Collection<BillingProduct> products) {

        // The listener is cleared before the queue is polled, otherwise the replayed request would
        // see a running call and be answered busy.
        if (sBillingDetailsListener != null) {
            sBillingDetailsListener.onBillingDetailsResponse(responseCode, products);
            sBillingDetailsListener = null;
            ProductDetailsRequest nextRequest = mProductDetailsQueue.poll();
            if (nextRequest != null) {
                logDebug(LOG_TAG, "processing queue");
                getBillingDetails(nextRequest.products, nextRequest.listener);
            }
        }
        logDebug(LOG_TAG, "Got product details responseCode: " + responseCode);
        // Caching happens after the listener and any queued request were dispatched; failed or
        // null responses add nothing.
        if (responseCode == RESPONSE_OK && products != null) {
            for (BillingProduct p : products) {
                mProductDetailCache.put(p.getSku(), p);
            }
        }
    }

    @Override
    public void onPurchaseComplete(int responseCode, BillingProduct product) {
        if (sPurchaseListener != null) {
            sPurchaseListener.onPurchaseResponse(responseCode, product);
            sPurchaseListener = null;
        }
    }

    /**
     * Clearing the handler lets a later init create a new one.
     */
    public void onDestroy() {
        if (sBillingHandler != null) {
            sBillingHandler.notifyApplicationDestroy();
            sBillingHandler = null;
        }
    }

    /**
     * Passes the activity result to the handler; ignored until initialized.
     */
    public void handleActivityResult(int requestCode,
                                     int resultCode,
                                     Intent data) {
        if (isInitialized) {
            sBillingHandler.handlePurchaseResponse(requestCode, resultCode, data);
        }
    }
}
