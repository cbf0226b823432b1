package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.BaseWebFragment
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import de.greenrobot.event.EventBus
import java.io.File
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

class MyAccountFragment : BaseWebFragment() {

    /**
     * Sets the action bar title and options menu, inflates the layout and starts the first load
     * through initWebView; container is forced non-null here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.myaccount_title)
        setHasOptionsMenu(true)
        val rootView = inflateView(R.layout.myaccount_fragment, container!!, false
        )
        mWebView = rootView.findViewById<View>(R.id.myaccount_webview) as WebView
        initWebView()
        return rootView
    }

    override fun initWebView() {
        super.initWebView()
        // Saved so onPageFinished can put the WebView's own user agent back after each load.
        mOriginalUserAgent = mWebView!!.settings.userAgentString
        mWebView!!.settings.userAgentString = FulfillmentService.service!!.userAgent
        // Without app config there is no base URL; returning here also leaves the has-been-shown
        // flag unwritten, so initial_launch can still be sent on a later load.
        if (mAppConfig == null) {
            return
        }
        val baseUrl = mAppConfig!!.myAccountViewUrl
        val getArgs: MutableMap<String, String?> = HashMap()
        getArgs[SESSION_TOKEN_KEY] = FulfillmentService.service!!.sessionToken
        getArgs[DEVICE_ID] = FulfillmentService.service?.deviceId
        // brand_id is added only while the fragment is attached to an activity with an
        // application.
        activity?.application?.let { getArgs[BRAND_ID] = it.getString(R.string.brand_id) }
        if (checkPromotionData()) {
            getArgs[PROMO_CODE] = mAppConfig!!.promotionCode!!
        }
        // initial_launch=1 is sent only until the preference flag written at the end of this
        // method has been stored once.
        if (mAppConfig!!.isMyAccountViewInitialLaunch && !hasBeenShown(requireActivity())) {
            getArgs[INITIAL_LAUNCH_KEY] = "1"
        }
        val actualUrl = addPostEntriesToUrl(baseUrl, getArgs)
        if (actualUrl != null) {
            mWebView!!.loadUrl(actualUrl)
        }
        // Written even when actualUrl was null and nothing was loaded.
        requireActivity().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putBoolean(HAS_BEEN_SHOWN_KEY, true)
                .apply()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val appEvents = AppEvents()
        // Records a "View menu my_account" analytics event in the local event database each time
        // this runs.
        appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("View menu my_account")
        PushEventInDB.getInstance().insertInDB(activity, appEvents)
    }

    // Create WebViewClient overriding a few methods.
    override fun createWebViewClient(): WebViewClient {
        return MyAccountWebViewClient()
    }

    /**
     * Returns true for handled custom links so the WebView does not load them itself; other URLs
     * go to the base client.
     */
    inner class MyAccountWebViewClient : BaseWebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith(SUBMIT_URL)) {
                if (mAppConfig == null) {
                    return false
                }
                val matcher = sPromoCodePattern.matcher(url)
                // A bare prefix with nothing after it fails (.+) and is handed back to the WebView
                // as a normal load.
                if (!matcher.matches()) {
                    return false
                }
                val promoCode = matcher.group(1)
                val getArgs: MutableMap<String, String?> = HashMap()
                getArgs[SESSION_TOKEN_KEY] = FulfillmentService.service!!.sessionToken
                FulfillmentService.service?.deviceId?.let { getArgs[DEVICE_ID] = it }
                getArgs[BRAND_ID] = getString(R.string.brand_id)
                getArgs[PR_CODE] = promoCode
                if (checkPromotionData()) {
                    getArgs[PROMO_CODE] = mAppConfig!!.promotionCode!!
                }
                // Set again because onPageFinished restored the original user agent after the
                // previous load.
                mWebView!!.settings.userAgentString = FulfillmentService.service!!.userAgent
                val baseUrl = mAppConfig!!.myAccountViewUrl
                val actualUrl = addPostEntriesToUrl(baseUrl, getArgs)
                if (actualUrl != null) {
                    mWebView!!.loadUrl(actualUrl)
                }
                return true
            } else if (url.startsWith(LOGIN_URL)) {
                if (mAppConfig == null) {
                    return false
                }
                // The token is everything after the login prefix, e.g. ".../login/abc123" yields
                // "abc123"; the reload uses it rather than the service's current token.
                val matcher = sSessionTokenPattern.matcher(url)
                if (!matcher.matches()) {
                    return false
                }
                val sessionToken = matcher.group(1)
                val getArgs: MutableMap<String, String?> = HashMap()
                getArgs[SESSION_TOKEN_KEY] = sessionToken
                FulfillmentService.service?.deviceId?.let {
                    getArgs[DEVICE_ID] = it
                }
                activity?.application?.let { getArgs[BRAND_ID] = it.getString(R.string.brand_id) }
                if (checkPromotionData()) {
                    getArgs[PROMO_CODE] = mAppConfig!!.promotionCode!!
                    // Only this login path sets the message that showLoginSuccessAlertDialog
                    // displays.
                    mpromoMessage = mAppConfig!!.promotionMessage
                }
                mWebView!!.settings.userAgentString = FulfillmentService.service!!.userAgent
                val baseUrl = mAppConfig!!.myAccountViewUrl
                val actualUrl = addPostEntriesToUrl(baseUrl, getArgs)
                if (actualUrl != null) {
                    mWebView!!.loadUrl(actualUrl)
                }
                // The token is stored in the service only after the reload URL has already been
                // built from the matched value.
                mFulfillmentBinder!!.service.sessionToken = sessionToken
                // Runs only when the service config enables previews. Each product that has an
                // interactable preview, is not entitled and has a positive verticalPreviewToIndex
                // is handled here. If its issue directory exists on disk, the product is marked
                // STATE_READY_TO_DOWNLOAD and its issue is deleted through IssueManager.
                for (productInfo in IssueManager.getInstance()!!.productList) {
                    if (mFulfillmentBinder!!.service.mAppConfig != null) {
                        if (mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled && productInfo.interactablePreviewEnable && !productInfo.isEntitled) {
                            if (productInfo.verticalPreviewToIndex > 0) {
                                val issueDirectory: String = productInfo.issueDirectory!!
                                val preview = File(issueDirectory)
                                if (preview.exists()) {
                                    productInfo.state = ProductInfo.STATE_READY_TO_DOWNLOAD
                                    IssueManager.getInstance()!!.deleteIssue(productInfo)
                                }
                            }
                        }
                    }
                }

                // The list is cleared and rebuilt. With OAuth enabled and a user role available,
                // the role-based update is used; otherwise updateProductList(false) is called.
                IssueManager.getInstance()!!.clearProducts()
                if(activity?.resources!!.getBoolean(R.bool.app_enable_oauth)){
                    if(ManageOAuth.getInstance(activity?.applicationContext).oAuthUserRole() !=null){
                        IssueManager.getInstance()!!.updateProductListWithRole(ManageOAuth.getInstance(activity?.applicationContext).oAuthUserRole())
                    }else {
                        IssueManager.getInstance()!!.updateProductList(false)
                    }
                }else {
                    IssueManager.getInstance()!!.updateProductList(false)
                }

                // Posts the switch to the issues screen, then shows the promotion dialog only when
                // a non-empty message was captured.
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
                if (mpromoMessage != null && mpromoMessage!!.isNotEmpty()) {
                    showLoginSuccessAlertDialog()
                }
                val appEvents = AppEvents()
                appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Login")
                PushEventInDB.getInstance().insertInDB(activity, appEvents)
                return true
            } else if (url.startsWith(LOGOUT_URL)) {
                // After the token is cleared, type 0 products that were ready to download go back
                // to ready to purchase. The product list is then rebuilt the same way as after
                // login.
                mFulfillmentBinder!!.service.sessionToken = null
                for (productInfo in IssueManager.getInstance()!!.productList) {
                    if (productInfo.type == 0) {
                        if (productInfo.state == ProductInfo.STATE_READY_TO_DOWNLOAD) {
                            productInfo.state = ProductInfo.STATE_READY_TO_PURCHASE
                        }
                    }
                }
                IssueManager.getInstance()!!.clearProducts()
                if(activity?.resources!!.getBoolean(R.bool.app_enable_oauth)){
                    if(ManageOAuth.getInstance(activity?.applicationContext).oAuthUserRole() !=null){
                        IssueManager.getInstance()!!.updateProductListWithRole(ManageOAuth.getInstance(activity?.applicationContext).oAuthUserRole())
                    }else {
                        IssueManager.getInstance()!!.updateProductList(false)
                    }
                }else {
                    IssueManager.getInstance()!!.updateProductList(false)
                }

                mWebView!!.settings.userAgentString = FulfillmentService.service!!.userAgent
                val appEvents = AppEvents()
                appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Logout")
                PushEventInDB.getInstance().insertInDB(activity, appEvents)
                // This branch has no return. A logout URL does not match CLOSE_URL, so it ends in
                // the base client's shouldOverrideUrlLoading.
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
            }
            if (url.startsWith(CLOSE_URL)) {
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        /**
         * Runs after every finished page, which is why each load started from the handlers sets
         * the service agent first.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            mWebView!!.settings.userAgentString = mOriginalUserAgent
        }
    }

    private fun addPostEntriesToUrl(url: String?, postArgs: Map<String, String?>): String? {
        // An empty map returns the URL unchanged, even when it is null. A null URL with arguments
        // also gives null, which callers treat as nothing to load.
        if (postArgs.isEmpty()) {
            return url
        }
        if (url == null) {
            return null
        }
        var sep = if (url.contains("?") && !url.endsWith("&")) {
            "&"
        } else {
            "?"
        }
        for ((key, value1) in postArgs) {
            var value = value1
            if (value == null) {
                value = ""
            }
            // Adds "&" between pairs. At the start sep already ends with "?" or "&"; after a pair
            // it ends with that pair's value.
            if (!sep.endsWith("&") && !sep.endsWith("?")) {
                sep += "&"
            }
            sep += "$key="
            sep += value
        }
        return url + sep
    }

    /**
     * Inspects Gson's JSON form of mAppConfig, so it relies on the serialized field names. A null
     * config serializes to "null" and a non-object subscription_api makes getJSONObject throw;
     * both end in the catch and return false.
     */
    private fun checkPromotionData(): Boolean {
        // True when the app config contains "subscription_api" with a "promotion" entry
        val json = Gson().toJson(mAppConfig)
        try {
            val object1 = JSONObject(json)
            if (object1.has("subscription_api")) {
                val promotion = object1.getJSONObject("subscription_api")
                if (promotion.has("promotion")) {
                    return true
                }
            }
        } catch (e: JSONException) {
            LogUtils.e(LOG_TAG, e.message)
        }
        return false
    }

    /**
     * Needs the fragment attached to an activity; the OK button uses the shared listener that only
     * dismisses.
     */
    private fun showLoginSuccessAlertDialog() {
        val context = requireActivity()

        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        builder.setTitle(resources.getString(R.string.brand_app_name))
        builder.setMessage(mpromoMessage)
        val dismissButtonText = getString(android.R.string.ok)
        builder.setPositiveButton(dismissButtonText, DismissClickListener.DISMISS_LISTENER)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * User agent of the web view before it is replaced by the fulfillment service's one;
     * restored after each page has finished loading.
     */
    private var mOriginalUserAgent: String? = null
    /**
     * Set only on a login with promotion data and read by the login dialog.
     */
    private var mpromoMessage: String? = null

    companion object {

        val LOG_TAG = MyAccountFragment::class.java.simpleName

        const val LOGIN_URL = "alvavex://myaccountview/login/"
        const val LOGOUT_URL = "alvavex://myaccountview/logout"
        const val CLOSE_URL = "alvavex://myaccountview/close"
        const val SUBMIT_URL = "alvavex://myaccountview/submit/"

        const val SESSION_TOKEN_KEY = "session_token"
        const val INITIAL_LAUNCH_KEY = "initial_launch"
        const val DEVICE_ID = "hardware_id"
        const val PROMO_CODE = "promo_code"
        const val BRAND_ID = "brand_id"
        const val PR_CODE = "code"

        /**
         * Preferences file named after the class; here it holds only the has-been-shown flag.
         */
        val PREFS_FILE = MyAccountFragment::class.java.simpleName
        const val HAS_BEEN_SHOWN_KEY = "has_been_shown"

        /**
         * Each pattern captures everything after its URL prefix as group 1 and needs at least one
         * character there.
         */
        val sSessionTokenPattern = Pattern.compile("^" + LOGIN_URL + "(.+)$")
        val sPromoCodePattern = Pattern.compile("^" + SUBMIT_URL + "(.+)$")


        /**
         * Returns false when the flag has never been written.
         */
        fun hasBeenShown(c: Context): Boolean {
            return c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                    .getBoolean(HAS_BEEN_SHOWN_KEY, false)
        }
    }
}
