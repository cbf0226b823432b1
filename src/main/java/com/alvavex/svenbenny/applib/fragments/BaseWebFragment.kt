/*
 * Web-page screen that binds to FulfillmentService when created and gets the AppConfig from it,
 * using the cached copy or requesting one. It then configures mWebView through initWebView.
 * mWebView must already be set by the time the connection arrives, because initWebView
 * dereferences it. The options menu offers back, forward, reload/stop and open-in-browser.
 * BaseWebViewClient keeps those items' enabled state, the reload/stop icon and mIsLoading in step
 * with page loads.
 */
package com.alvavex.svenbenny.applib.fragments

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.LinkUtil
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

open class BaseWebFragment : BaseFragment() {

    /**
     * Null until the service connects, and it stays null if the config request returns nothing.
     */
    var mAppConfig: AppConfig? = null

    var mMenu: Menu? = null
    var mBack: MenuItem? = null
    var mForward: MenuItem? = null
    var mReloadStop: MenuItem? = null

    /**
     * Set true by onPageStarted and false by onPageFinished, and it decides whether the reload
     * item stops or reloads.
     */
    var mIsLoading: Boolean = false

    /* FulFillment Service */
    var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    var isFulfillmentServiceBound: Boolean = false
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            mFulfillmentBinder = iBinder as FulfillmentService.FulfillmentBinder
            isFulfillmentServiceBound = true
            // A cached config is used directly; otherwise it is requested asynchronously, and
            // initWebView runs in the callback even when the result is null, after a toast.
            mAppConfig = mFulfillmentBinder!!.service.mAppConfig
            if (mAppConfig == null) {
                mFulfillmentBinder!!.service.requestAppConfig(object : Listeners.AppConfigRequestListener {
                    override fun onResult(appConfig: AppConfig?) {
                        if (appConfig == null) {
                            Toast.makeText(context, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                        }
                        mAppConfig = appConfig
                        initWebView()
                    }
                })
            } else {
                initWebView()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Clears only the binder and the flag; mAppConfig keeps its last value.
            mFulfillmentBinder = null
            isFulfillmentServiceBound = false
        }
    }

    var mWebView: WebView? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showPullToRefresh(false)
    }

    override fun onResume() {
        super.onResume()
        mWebView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mWebView?.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sServiceIntent = Intent(activity, FulfillmentService::class.java)
        // Flags of 0 omit BIND_AUTO_CREATE, so this bind does not start the service;
        // onServiceConnected arrives only once the service is running.
        activity!!.bindService(sServiceIntent, mServiceConnection, 0)
        setHasOptionsMenu(true)
    }

    override fun showPullToRefresh(show: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(false)
    }

    /**
     * Initial back/forward state is only set if the web view already exists; otherwise the page
     * callbacks set it later.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.base_web_menu, menu)
        mMenu = menu
        mBack = menu.findItem(R.id.web_menu_back_item)
        mForward = menu.findItem(R.id.web_menu_forward_item)
        mReloadStop = menu.findItem(R.id.web_menu_reload_item)
        if (mWebView != null) {
            if (mBack != null) {
                mBack!!.isEnabled = mWebView!!.canGoBack()
            }
            if (mForward != null) {
                mForward!!.isEnabled = mWebView!!.canGoForward()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds the connection bound in onCreate, after the base teardown.
        activity!!.unbindService(mServiceConnection)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without a web view, every item falls through to the base handling.
        if (mWebView == null) {
            return super.onOptionsItemSelected(item)
        }
        when (item.itemId) {
            R.id.web_menu_external_browser_item -> {
                // Hands the current URL to whatever app handles ACTION_VIEW.
                val browserInvokeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mWebView!!.url))
                activity!!.startActivity(browserInvokeIntent)
                return true
            }
            R.id.web_menu_back_item -> {
                mWebView!!.goBack()
                // Checks right after navigating and only ever disables the item; re-enabling
                // happens in the page callbacks.
                if (!mWebView!!.canGoBack()) {
                    item.isEnabled = false
                }
                return true
            }
            R.id.web_menu_forward_item -> {
                mWebView!!.goForward()
                if (!mWebView!!.canGoForward()) {
                    item.isEnabled = false
                }
                return true
            }
            R.id.web_menu_reload_item -> {
                // A single item toggles: it stops the load in progress, or reloads when idle.
                if (mIsLoading) {
                    mWebView!!.stopLoading()
                } else {
                    mWebView!!.reload()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * A subclass returning a client not derived from BaseWebViewClient loses the menu and
     * loading-state syncing.
     */
    open fun createWebViewClient(): WebViewClient {
        return BaseWebViewClient()
    }

    @SuppressLint("SetJavaScriptEnabled")
    open fun initWebView() {
        // Enables JavaScript and zoom; wide viewport with overview mode lays the page out at its
        // viewport width, then zooms out to fit the screen.
        mWebView!!.webViewClient = createWebViewClient()
        mWebView!!.settings.javaScriptEnabled = true
        /* Zooming Of Images in Web View Implementation*/
        mWebView!!.settings.builtInZoomControls = true
        mWebView!!.settings.setSupportZoom(true)
        mWebView!!.settings.useWideViewPort = true
        mWebView!!.settings.loadWithOverviewMode = true
    }

    open inner class BaseWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Ignores late callbacks once the fragment is detached or no longer added, leaving
            // mIsLoading unchanged.
            if (isDetached || !isAdded) {
                return
            }
            mIsLoading = false
            // Before the menu exists, only the loading flag is updated.
            if (mMenu == null) return
            if (mBack != null) {
                mBack!!.isEnabled = mWebView!!.canGoBack()
            }
            if (mForward != null) {
                mForward!!.isEnabled = mWebView!!.canGoForward()
            }
            if (mReloadStop != null && resources != null) {
                mReloadStop!!.setIcon(R.drawable.web_reload_button)
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            mIsLoading = true
            if (mBack != null) {
                mBack!!.isEnabled = mWebView!!.canGoBack()
            }
            if (mForward != null) {
                mForward!!.isEnabled = mWebView!!.canGoForward()
            }
            if (mReloadStop != null) {
                // Shows the stop icon while loading; onPageFinished swaps back to the reload icon.
                mReloadStop!!.setIcon(R.drawable.web_stop_button)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // When LinkUtil handles the parsed URL, returning true keeps the WebView from loading
            // it; otherwise the default behavior applies.
            if (LinkUtil.handle(Uri.parse(url), context)) {
                return true
            } else {
                return super.shouldOverrideUrlLoading(view, url)
            }
        }

    }
}
