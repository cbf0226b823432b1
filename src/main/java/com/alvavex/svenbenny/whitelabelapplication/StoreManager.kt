/*
 * A single shared manager connects app activities to the billing manager held in the companion.
 * Starting a WhiteLabelActivity picks a store from resource flags and initializes billing. It also
 * remembers that activity as the host for purchases. The instance counts as ready only after an
 * EventBus init event reports code 0 and the billing manager also reports itself initialized.
 * Purchase, detail and refresh requests check that state first, then pass results back with
 * billing codes translated to the RESULT_ constants. Destroying the activity can unregister
 * everything, gated by a stored pull_to_refresh preference.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.collection.LongSparseArray

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent
import com.alvavex.svenbenny.billingmanager.BillingManager
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService

import de.greenrobot.event.EventBus

class StoreManager private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Stays STORE_NONE until initialize runs; callers can read it but only initialize changes it.
     */
    var storeType: Int = STORE_NONE
        private set
    /**
     * Set only by onEvent from the init-complete event and cleared on teardown in
     * onActivityDestroyed.
     */
    private var mInitialized: Boolean = false
    /**
     * The most recently started WhiteLabelActivity, used to host purchase flows and to read
     * resources in updatePurchases.
     */
    private var mActivity: Activity? = null

    private fun initialize(context: Context, store: Int) {
        // Registering this object with EventBus a second time would fail, so the check lets
        // initialize run again after a failed init.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        this.storeType = store
        // Initialization is asynchronous; mInitialized stays false until onEvent receives the
        // completion event.
        sBillingManager!!.init(getBillingManagerType(store), context)
    }

    fun getStoreIdentifier(): String {
        return getStoreIdentifier(this.storeType)
    }

    val storeIdentifier: String
        /**
         * The JvmName keeps this getter from clashing with the getStoreIdentifier() function,
         * which has the same JVM signature.
         */
        @JvmName("storeIdentifierValue")
        get() = getStoreIdentifier()

    /**
     * Translates billing manager codes into this class's RESULT_ values, for example 4 becomes
     * RESULT_USER_CANCELED (2) and 1001 becomes RESULT_PURCHASE_IN_PROGRESS (6).
     */
    private fun getResult(responsecode: Int): Int {
        return when (responsecode) {
            0 -> RESULT_SUCCESSFUL
            // Codes 1 and 2 and any unlisted code all collapse to RESULT_ERROR (-1).
            1, 2 -> RESULT_ERROR
            3 -> RESULT_VERIFICATION_FAILED
            4 -> RESULT_USER_CANCELED
            5 -> RESULT_ITEM_UNAVAILABLE
            6 -> RESULT_ALREADY_OWNED
            1001 -> RESULT_PURCHASE_IN_PROGRESS
            else -> RESULT_ERROR
        }
    }

    fun purchase(product: ProductInfo, listener: OnPurchaseIssueListener) {
        if (isInitialized) {
            val billingProduct = BillingProduct(product.productIdentifier, product.type)
            sBillingManager!!.purchase(mActivity, billingProduct, PurchaseCallback(product, listener))
        } else {
            // The listener is answered synchronously with RESULT_NOT_INITIALIZED, and no billing
            // call is made.
            listener.onPurchaseComplete(RESULT_NOT_INITIALIZED, product)
        }
    }

    val isInitialized: Boolean
        get() {
            // Both flags must hold: this object saw a successful init event and the billing
            // manager reports itself initialized.
            return mInitialized && sBillingManager!!.isInitialized
        }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!isInitialized) {
            return
        }
        sBillingManager!!.handleActivityResult(requestCode, resultCode, data)
    }

    fun updatePurchases(isUserAction: Boolean) {
        // The static pull-to-refresh flag lets a refresh proceed even before initialization
        // completes.
        if (isInitialized || AlvaVexActivity.PULLTOREFRESH_CALLED) {
            sBillingManager!!.updatePurchases(object : BillingManager.UpdateListener {
                override fun onUpdateResponse(responseCode: Int, changed: Boolean) {
                    if (changed) {
                        // A user-triggered change reloads the product list, with the OAuth role
                        // when OAuth is enabled and a role exists; otherwise a library update is
                        // requested from the fulfillment service.
                        if (isUserAction) {
                            val app_enable_oauth =
                                mActivity != null && mActivity!!.resources.getBoolean(R.bool.app_enable_oauth)
                            val role = if (app_enable_oauth) {
                                ManageOAuth.getInstance(mActivity!!.applicationContext).oAuthUserRole()
                            } else {
                                null
                            }
                            if (app_enable_oauth && role != null) {
                                IssueManager.getInstance()!!.updateProductListWithRole(
                                    ManageOAuth.getInstance(
                                        mActivity!!.applicationContext
                                    ).oAuthUserRole()
                                )
                            } else {
                                IssueManager.getInstance()!!.updateProductList(true)
                            }
                        } else {
                            FulfillmentService.getService()!!.requestLibraryUpdate()
                        }
                    } else {
                        // When nothing changed, or when the refresh is not run at all, any
                        // restore-subscription dialog is dismissed so it does not stay open.
                        if (mActivity != null) {
                            IssueManager.getInstance()?.dismissRestoreSubscriptionDialog()
                        }
                    }
                }
            })
        } else {
            if (mActivity != null) {
                IssueManager.getInstance()?.dismissRestoreSubscriptionDialog()
            }
        }
    }

    @Throws(UnsupportedOperationException::class)
    fun isProductOwned(product: BillingProduct): Boolean {
        // Reports false without asking the billing manager when not initialized.
        return if (!isInitialized) {
            false
        } else sBillingManager!!.isProductOwned(product)
    }

    fun getBillingDetails(products: Collection<ProductInfo>, listener: OnGetBillingDetailsResultListener) {
        // Mirrors updatePurchases: the call is rejected only when neither initialization nor the
        // pull-to-refresh flag holds.
        if (!isInitialized && !AlvaVexActivity.PULLTOREFRESH_CALLED) {
            listener.onGetBillingDetailsResult(RESULT_NOT_INITIALIZED, null)
            return
        }
        val productsToOrder = ArrayList<BillingProduct>()
        for (response in products) {
            val productIdentifier = response.productIdentifier
            // Products with an empty identifier are dropped, so they are never queried and never
            // show up in the result array.
            if (!TextUtils.isEmpty(productIdentifier)) {
                val billingproduct = BillingProduct(productIdentifier, response.type)
                productsToOrder.add(billingproduct)
            }
        }
        // The request list is handed to the callback too, so a busy response can resend exactly
        // the same products.
        sBillingManager!!.getBillingDetails(productsToOrder, BillingDetailsCallback(listener, products, productsToOrder))
    }

    private fun onProductDetailsCallBusy(callback: BillingDetailsCallback) {
        // Queues the same callback object, so the original listener is still the one answered once
        // the billing manager frees up.
        sBillingManager!!.enqueueGetProductDetails(callback.billingProducts, callback)
    }

    interface OnPurchaseIssueListener {
        fun onPurchaseComplete(result: Int, product: ProductInfo)
    }

    interface OnGetBillingDetailsResultListener {
        fun onGetBillingDetailsResult(result: Int, products: LongSparseArray<BillingProduct>?)
    }

    /**
     * Callback invoked when purchases have been updated.
     */
    interface OnPurchasesUpdatedListener {
        fun onPurchasesUpdated(result: Int, purchasesUpdated: Boolean)
    }

    fun onEvent(event: BillingManagerInitCompleteEvent) {
        // Only response code 0 marks the manager initialized; any other code leaves it
        // uninitialized.
        mInitialized = (event.mResponscode == 0)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // not needed here
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is WhiteLabelActivity) {
            if (!isInitialized) {
                // If both store_amazon and store_google are true, Amazon wins; if neither is true,
                // STORE_NONE is passed on and mapped to billing type 0.
                var storeType = STORE_NONE
                if (activity.resources.getBoolean(R.bool.store_amazon)) {
                    storeType = STORE_AMAZON
                } else if (activity.resources.getBoolean(R.bool.store_google)) {
                    storeType = STORE_GOOGLE
                }
                initialize(activity.applicationContext, storeType)
            }
            mActivity = activity
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (!PrefsHelper.read("pull_to_refresh", false)) {
            // Configuration changes such as rotation do not tear billing down, because the
            // activity is recreated.
            if (activity is WhiteLabelActivity && !activity.isChangingConfigurations) {
                if (!AlvaVexActivity.PULLTOREFRESH_CALLED) {
                    EventBus.getDefault().unregister(this)
                    mInitialized = false
                    sBillingManager?.onDestroy()
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this)
                }
            }
            // Written whenever the flag was false, even when the inner conditions skipped
            // teardown.
            PrefsHelper.write("pull_to_refresh", true)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // not needed here
    }

    override fun onActivityResumed(activity: Activity) {
        // not needed here
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        // not needed here
    }

    override fun onActivityStopped(activity: Activity) {
        // not needed here
    }

    inner class PurchaseCallback(var product: ProductInfo, var listener: OnPurchaseIssueListener?) : BillingManager.PurchaseListener {
        override fun onPurchaseResponse(responsecode: Int, result: BillingProduct?) {
            val purchaseListener = listener
            // A null listener only produces a warning, and the result is dropped.
            if (purchaseListener == null) {
                LogUtils.w(LOG_TAG, "Purchase is complete but has no listener. product: " + product)
                return
            }
            purchaseListener.onPurchaseComplete(getResult(responsecode), product)
        }
    }

    inner class BillingDetailsCallback(var listener: OnGetBillingDetailsResultListener?, products: Collection<ProductInfo>, var billingProducts: Collection<BillingProduct>) : BillingManager.BillingDetailsListener {
        /**
         * Maps each product identifier to its ProductInfo so returned SKUs can be turned back into
         * numeric product ids; if identifiers repeat, the later product wins.
         */
        private val productsById: MutableMap<String?, ProductInfo> = HashMap()
        override fun onBillingDetailsResponse(responsecode: Int, collection: Collection<BillingProduct>?) {
            val resultListener = listener
            if (resultListener == null) {
                LogUtils.w(LOG_TAG, "ProductDetails is complete but has no listener.")
                return
            }
            // billing manager is busy: queue the request
            if (responsecode == 2) {
                onProductDetailsCallBusy(this)
                return
            }
            val products = LongSparseArray<BillingProduct>()
            if (collection != null) {
                for (response in collection) {
                    // Returned SKUs with no matching requested product are left out of the result.
                    val product = productsById[response.sku]
                    if (product != null) {
                        products.put(product.id, response)
                    }
                }
            }
            resultListener.onGetBillingDetailsResult(getResult(responsecode), products)
        }

        /**
         * Runs after productsById is initialized because it is declared below that property.
         */
        init {
            for (product in products) {
                productsById[product.productIdentifier] = product
            }
        }
    }

    companion object {
        private val LOG_TAG: String = StoreManager::class.java.simpleName

        /**
         * These are this class's own result codes, separate from the raw billing codes that
         * getResult translates.
         */
        val RESULT_SUCCESSFUL: Int = 1
        val RESULT_USER_CANCELED: Int = 2
        val RESULT_ITEM_UNAVAILABLE: Int = 3
        val RESULT_ALREADY_OWNED: Int = 4
        val RESULT_VERIFICATION_FAILED: Int = 5
        val RESULT_PURCHASE_IN_PROGRESS: Int = 6
        val RESULT_ERROR: Int = -1
        val RESULT_NOT_INITIALIZED: Int = 99

        val STORE_NONE: Int = 0
        val STORE_AMAZON: Int = 1
        val STORE_GOOGLE: Int = 2
        /**
         * Assigned from BillingManager.INSTANCE when the singleton is constructed, so the instance
         * methods use it only after getInstance has run.
         */
        private var sBillingManager: BillingManager? = null

        /**
         * Maps store constants to billing manager types: STORE_AMAZON to 1, STORE_GOOGLE to 2, and
         * anything else to 0.
         */
        private fun getBillingManagerType(type: Int): Int {
            if (type == STORE_AMAZON) {
                return 1
            } else if (type == STORE_GOOGLE) {
                return 2
            }
            return 0
        }

        /**
         * Returns "amazon" or "google" for the two store constants, and an empty string for
         * STORE_NONE or any other value.
         */
        fun getStoreIdentifier(type: Int): String {
            if (type == STORE_AMAZON) {
                return "amazon"
            } else if (type == STORE_GOOGLE) {
                return "google"
            }
            return ""
        }

        /**
         * The singleton
         */
        @Volatile
        private var sManager: StoreManager? = null

        /**
         * static constructor prepared for multi threaded access
         *
         * @return instance
         */
        val instance: StoreManager?
            @JvmName("instanceValue")
            get() = getInstance()

        /**
         * Double-checked locking: the volatile field avoids a lock after the first creation, and
         * the second null check inside the lock stops two threads from each building an instance.
         */
        @JvmStatic
        fun getInstance(): StoreManager? {
            if (sManager == null) {
                synchronized(StoreManager::class.java) {
                    if (sManager == null) {
                        sManager = StoreManager()
                    }
                }
            }
            return sManager
        }
    }

    /**
     * Runs on construction, so sBillingManager is assigned before any instance method can use it.
     */
    init {
        sBillingManager = BillingManager.INSTANCE
    }
}
