package com.alvavex.svenbenny.whitelabelapplication

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveLogOutEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLoaderForIssuesEvent

import de.greenrobot.event.EventBus

import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.doAsync

/**
 * A landing page web view dialog for AlvaVex.
 */
class AlvaVexLoginDialogInterface : DialogFragment() {
    private var mUrl: String? = null
    private var mWebView: WebView? = null
    private var mSkipLayout: LinearLayout? = null
    private var mSkipText: TextView? = null
    private var mLoginUrl: String? = null
    private var mAlvaVexLoginUrl: AlvaVexLoginUrl? = null
    private var mLoginPreferences: LoginPreferences? = null
    private var mSingleIssue: Boolean = false
    private var mAlertDialog: AlertDialog? = null

    /**
     * Method to lock the screen orientation.
     */
    private fun lockScreenOrientation() {
        val orientation = resources.configuration.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Method to unlock the screen orientation.
     */
    private fun unlockScreenOrientation() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    /**
     * Initialize the dialog.
     * @param savedInstanceState - Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is retained across configuration changes, so the WebView state and fields
        // survive rotation.
        retainInstance = true
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Single-issue mode is on when either store-specific flag is set, and it changes what
        // onPageFinished does after exit login.
        mSingleIssue = resources.getBoolean(R.bool.is_single_issue_app_google) || resources.getBoolean(R.bool.is_single_issue_app_amazon)
        mLoginPreferences = LoginPreferences(activity)
        // Throws if the fragment is not yet attached to an activity.
        mAlvaVexLoginUrl = AlvaVexLoginUrl(activity?.applicationContext!!)
        mUrl = this.arguments?.getString(ALVAVEX_LOGIN_URL)
    }

    /**
     * Method to handle the view.
     * @param inflater - LayoutInflater
     * @param container - ViewGroup
     * @param savedInstanceState - Bundle
     * @return The view.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Not cancelable by determining tap or back button
        // Therefore the dialog will be always displayed
        isCancelable = false

        val view = inflater.inflate(R.layout.login_dialog, container, false)

        // Create url with params
        val map: MutableMap<String, String> = HashMap()
        val brandId = resources.getString(R.string.brand_id)
        // Use brand_id in url
        map["brand_id"] = brandId
        // Use device ID in url
        val deviceId = mLoginPreferences!!.deviceId
        // Throws if no device ID has been stored in the login preferences, because the default
        // login URL cannot be built without hardware_id.
        map["hardware_id"] = deviceId!!

        val pmap = HashMap<String, String>()
        pmap["lang"] = ManageOAuth.getInstance(activity?.applicationContext).localeDevice

        // A URL passed in the arguments gets only the device language added; the default login URL
        // instead gets brand_id and hardware_id appended to the initial page path.
        if (mUrl != null) {
            mLoginUrl = MIBUtils.addPostEntriesToUrl(mUrl, pmap)
        } else {
            mLoginUrl = MIBUtils.addPostEntriesToUrl(mAlvaVexLoginUrl!!.loginUrl + LOGIN_INITIAL_PAGE, map)
        }

        // Loading and display the login page
        mWebView = view.findViewById<View>(R.id.login_dialog_webview) as WebView
        mWebView?.setBackgroundColor(resources.getColor(android.R.color.white))
        val progress = view.findViewById<View>(R.id.login_dialog_loading_progress) as ProgressBar
        mSkipLayout = view.findViewById<View>(R.id.skip_layout) as LinearLayout
        mSkipText = view.findViewById<View>(R.id.skip) as TextView

        // Skipping is offered only when a URL was passed in; the default login flow has no skip
        // option.
        if (mUrl != null) {
            mSkipLayout?.visibility = View.VISIBLE
        } else {
            mSkipLayout?.visibility = View.GONE
        }

        mSkipText?.setOnClickListener {
            // The skip path drops to the "Public" role: products are cleared, the role is saved
            // and applied to the fulfillment service and OAuth state, and only then is the product
            // list rebuilt for that role.
            IssueManager.getInstance()!!.clearProducts()
            ManageOAuth.getInstance(activity?.applicationContext).saveOAuthUserRole("Public")
            FulfillmentService.getService()?.setUserRole("Public")
            ManageOAuth.getInstance(activity?.applicationContext).checkUserRole("Public")
            IssueManager.getInstance()!!.updateProductListWithRole("Public")

            val dialog = AlvaVexProgressDialog()
            // Checking first keeps a second progress dialog from stacking on top of one that is
            // already showing, for example after repeated taps on skip.
            if (!AlvaVexProgressDialog.checkDialogExists(activity)) {
                val args = Bundle()
                args.putString("message", resources.getString(R.string.skip_option))
                dialog.arguments = args
                // Display the AlvaVexLoginDialog if not already running
                if (activity != null) {
                    val manager = activity?.supportFragmentManager
                    if (manager != null) {
                        dialog.show(manager, "AlvaVexProgressDialog")
                    }
                }
            }
            EventBus.getDefault().post(SwitchFragmentEvent(activity?.resources?.getString(R.string.issues_title)!!))
            EventBus.getDefault().post(ShowLoaderForIssuesEvent(true))
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's background thread about 2000 ms after the skip tap; both
                    // dismiss calls are made only while this dialog is still showing, but the
                    // RemoveLogOutEvent with remove = 1 is posted either way.
                    if (this@AlvaVexLoginDialogInterface.dialog != null && this@AlvaVexLoginDialogInterface.dialog!!.isShowing) {
                        dismissAllowingStateLoss()
                        // This `dialog` is the local AlvaVexProgressDialog created in the click
                        // handler, not this fragment's dialog, so the "skipping" progress dialog
                        // is closed together with the login page.
                        dialog.dismiss()
                    }
                    val removeLogOutEvent = RemoveLogOutEvent()
                    removeLogOutEvent.remove = 1
                    EventBus.getDefault().post(removeLogOutEvent)
                }
            }, 2000)
        }

        mWebView?.webViewClient = object : AlvavexWebViewClient(activity, 0, -1, null) {
            // Records whether the last callback was a page start or a redirect, so the progress
            // bar is hidden only when a page finishes without a redirect in between.
            private var webViewPreviousState = 0
            private val PAGE_STARTED = 1
            private val PAGE_REDIRECTED = 2
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon);
                webViewPreviousState = PAGE_STARTED
            }

            override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
                webViewPreviousState = PAGE_REDIRECTED
                return super.shouldOverrideUrlLoading(view, urlNewString)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // After a redirect the finished event belongs to the intermediate URL, so the
                // spinner stays up until the final page starts and finishes.
                if (webViewPreviousState == PAGE_STARTED) {
                    progress.visibility = View.GONE
                }
                // exitLogin is a one-shot flag: it is cleared before acting on it, so later page
                // loads do not dismiss the dialog or delete issues again.
                if (mLoginPreferences != null && mLoginPreferences!!.exitLogin) {
                    mLoginPreferences?.saveExitLogin(false)
                    if (this@AlvaVexLoginDialogInterface.dialog != null && this@AlvaVexLoginDialogInterface.dialog!!.isShowing) {
                        dismiss()
                    }
                    if (!mSingleIssue) {
                        // Check the login information in the initial page
                        if (resources.getBoolean(R.bool.app_enable_initial_page)) {
                            // Local issues are removed only when there is no session token and
                            // revokeIssues is set; revokeIssues is cleared first so the deletion
                            // happens once.
                            if (mLoginPreferences?.sessionToken == null || mLoginPreferences?.sessionToken?.length!! <= 0) {
                                if (mLoginPreferences?.revokeIssues!!) {
                                    mLoginPreferences?.saveRevokeIssues(false)
                                    // Remove all local issues
                                    val localProducts = IssueManager.getInstance()?.localProducts
                                    // Iterates over a copy because deleteIssue may change the list
                                    // returned by localProducts while the loop is running.
                                    val products = if ((localProducts != null)) ArrayList(localProducts) else null
                                    if (products != null && products.size > 0) {
                                        for (product: ProductInfo in products) {
                                            IssueManager.getInstance()?.deleteIssue(product)
                                        }
                                    }

                                }
                            }
                        }
                    } else {
                        // Check the login information in the initial page
                        if (resources.getBoolean(R.bool.app_enable_initial_page)) {
                            // Single-issue apps show the search page only when a non-empty session
                            // token exists after the exit-login redirect.
                            if (mLoginPreferences != null && mLoginPreferences?.sessionToken != null &&
                                (mLoginPreferences?.sessionToken?.length!! > 0)) {
                                val event = SearchPageEvent()
                                event.show = true
                                EventBus.getDefault().post(event)
                            }
                        }
                    }
                } else {
                    // Check if Simple Login Preferences is null or not
                    if ((mLoginPreferences != null && mLoginPreferences?.oauthExitLogin!!) &&
                        !AlvaVexProgressDialog.checkDialogExists(activity)
                    ) {
                        val dialog = AlvaVexProgressDialog()
                        val args = Bundle()
                        args.putString("message", resources.getString(R.string.login_page_success))
                        dialog.arguments = args
                        // Display the AlvaVexLoginDialog if not already running
                        if (activity != null) {
                            val manager = activity?.supportFragmentManager
                            if (manager != null) {
                                dialog.show(manager, "AlvaVexProgressDialog")
                            }
                        }
                        // Saves the obtained access token and user information
                        doAsync {
                            ManageOAuth.getInstance(activity?.applicationContext!!).saveOAuthAccessToken(activity!!, this@AlvaVexLoginDialogInterface.dialog, dialog)
                        }
                    }
                }
            }

            /**
             * Display an alert dialog when loading the page fails.
             */
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                //Handle error
                //Stop the loading of the current website
                mWebView?.loadUrl("about:blank")
                mAlertDialog = AlertDialog.Builder(activity).create()
                mAlertDialog?.setTitle(resources.getString(R.string.no_internet_dialog_error_title))
                //Sets if the alert dialog can be canceled
                mAlertDialog?.setCancelable(false)
                // Sets whether the dialog is canceled when touched outside the window's bounds
                // If setting is true, the dialog is canceled if the touch is outside the window
                mAlertDialog?.setCanceledOnTouchOutside(false)
                // Sets the text to be displayed in the 'message' field of the dialog box.
                mAlertDialog?.setMessage(resources.getString(R.string.no_internet_dialog_error_message))
                // Sets the text for the button to be displayed.
                mAlertDialog?.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.no_internet_dialog_error_button),
                    { dialog, which ->
                        run {
                            // Try again to load the login page
                            mWebView?.loadUrl(mLoginUrl!!)
                            dialog.dismiss()
                        }
                    })
                // Displays the dialog
                mAlertDialog?.show()
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }

        mWebView?.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) { // open the login page in an external viewer
                super.onShowCustomView(view, callback);
                // A custom-view request is sent to an external viewer with the same login URL,
                // keeping the full-screen content out of this dialog.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mLoginUrl)));
            }
        }

        val settings = mWebView?.settings
        // A scale of 100 with wide viewport and overview mode makes the page render at 100% while
        // fitting its content to the screen width.
        if (resources.getBoolean(R.bool.override_zoom_in_web_activity)) {
            mWebView?.setInitialScale(100)
            settings?.useWideViewPort = true
            settings?.loadWithOverviewMode = true
        }
        settings?.javaScriptEnabled = true
        settings?.builtInZoomControls = true
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        settings?.displayZoomControls = false
        settings?.setSupportZoom(true)
        settings?.allowFileAccess = true
        settings?.setDomStorageEnabled(true)

        mWebView?.loadUrl(mLoginUrl!!)

        return view
    }

    /**
     * Keeps a retained dialog from being dismissed when its view is destroyed on rotation.
     */
    override fun onDestroyView() {
        // Without clearing the dismiss message, the retained dialog would be dismissed when its
        // view is torn down during rotation.
        if (dialog != null && retainInstance)
            getDialog()?.setDismissMessage(null)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Orientation is locked while the dialog is visible and released in onStop, so rotation
        // cannot interrupt a login in progress.
        lockScreenOrientation()
    }

    override fun onStop() {
        super.onStop()
        unlockScreenOrientation()
    }

    companion object {

        const val ALVAVEX_LOGIN_URL = "alvavex_login_url"
        const val LOGIN_INITIAL_PAGE = "initial_page"
        const val ALVAVEX_LOGIN_DIALOG = "alvavex_login_dialog"

        /**
         * Method to check if the dialog already exists.
         * @param manager - FragmentManager
         * @return true or false.
         */
        fun checkDialogExists(manager: FragmentManager?): Boolean {
            if (manager != null) {
                val fragments = manager.fragments
                // Returns true if any AlvaVexLoginDialogInterface is attached to the manager; a
                // null manager counts as no dialog.
                for (fragment in fragments) {
                    if (fragment is AlvaVexLoginDialogInterface) return true
                }
            }
            return false
        }
    }

}
