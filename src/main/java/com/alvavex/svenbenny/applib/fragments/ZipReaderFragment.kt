package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.util.PrefsHelper

class ZipReaderFragment : BaseFragment() {
    /**
     * Assigned in onCreateView, which runs before onActivityCreated uses it to attach the
     * long-click listener.
     */
    lateinit var mWebView: WebView
    /**
     * Set when a new URL is loaded before the previous page finished; onPageFinished uses it to
     * skip that page's finish event.
     */
    internal var redirect: Boolean = false
    internal var url: String? = null
    internal var loadingFinished: Boolean = true

    private fun getPath(mSingleIssuePath: String): String? {
        val subString =
            mSingleIssuePath.substring(mSingleIssuePath.length - 10, mSingleIssuePath.length)
        if (subString == "index.html") {
            val substring = mSingleIssuePath.substring(0, mSingleIssuePath.length - 10)
            return substring.substring(7, substring.length)
        }
        return null
    }

    override fun showPullToRefresh(enabled: Boolean) {
        val activity = activity
        if (activity is AlvaVexActivity) {
            activity.enablePullTORefresh(enabled)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // A long press shows or hides the host activity's bar, whichever activity type hosts the
        // fragment. Returning false leaves the event unconsumed, so the WebView still handles it.
        mWebView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                val activity = activity
                if (activity is AlvaVexActivity) {
                    activity.toggleScrubberActionBar()
                } else if (activity is ContentReaderActivity) {
                    activity.toggleActionBar()
                }
                return false
            }
        })
        disableTitle()
        showPullToRefresh(false)

        super.onActivityCreated(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Have this set in order to capture our menu events
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both !! require newInstance to have been given a non-null path.
        val url = arguments!!.getString(CONTENT_PATH)!!

        this.url = url

        if (url.substring(0, 7) != "file://") {
            this.url = "file://" + url + "index.html"
        }
    }

    @RequiresApi(api = 16)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.zip_reader, container, false)

        mWebView = rootView.findViewById<View>(R.id.webview_zip_reader) as WebView

        mWebView.clearCache(true)

        val webSettings = mWebView.settings

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Allows media in the issue to start playing without a tap.
            webSettings.mediaPlaybackRequiresUserGesture = false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging only for a debuggable build, so a release build keeps its content
            // away from debuggers.
            WebView.setWebContentsDebuggingEnabled(0 != inflater.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        }

        webSettings.javaScriptEnabled = true
        // With overview mode and the wide viewport, a scale of 1 lets the page start fully zoomed
        // out to fit the screen width.
        mWebView.setInitialScale(1)
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.setSupportZoom(true)
        webSettings.allowFileAccess = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = false
        // Enabling multiple windows is what makes the WebView call
        // ZipReaderWebChromeClient.onCreateWindow for links that request a new window.
        webSettings.setSupportMultipleWindows(true)
        webSettings.allowContentAccess = true
        webSettings.loadsImagesAutomatically = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        mWebView.webViewClient = ZipReaderWebViewClient()
        mWebView.webChromeClient = ZipReaderWebChromeClient()

        // A URL saved by shouldOverrideUrlLoading takes priority, so a reopened reader resumes at
        // the last followed link rather than at the issue's index page.
        if (PrefsHelper.readUrl("html_zip_content_url", null) == null) {
            url?.let { mWebView.loadUrl(it) }
        } else {
            val url = PrefsHelper.readUrl("html_zip_content_url", null)
            url?.let { mWebView.loadUrl(it) }
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Hides the shared menu group while this reader is showing.
        menu.setGroupVisible(R.id.menuItemGroup, false)
    }

    override fun onStop() {
        super.onStop()

        val sharedPreferences =
            requireActivity().getSharedPreferences(ContentFragment.PREFERENCE_FILE, 0)
        // The view check means the value is only written once onCreateView has run. A null result
        // from getPath is passed straight to putString.
        if (sharedPreferences != null && url != null && view != null) {
            sharedPreferences.edit().putString(ContentFragment.ISSUE_KEY, getPath(url!!)).apply()
        }
    }

    override fun onResume() {
        super.onResume()

        val sharedPreferences =
            requireActivity().getSharedPreferences(ContentFragment.PREFERENCE_FILE, 0)
        if (sharedPreferences != null && url != null && view != null) {
            sharedPreferences.edit().putString(ContentFragment.ISSUE_KEY, getPath(url!!)).apply()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Unlike onStop and onResume, this does not check url for null before applying !!.
        outState.putString(ContentFragment.ISSUE_KEY, getPath(url!!))
        super.onSaveInstanceState(outState)
    }

    inner class ZipReaderWebChromeClient : WebChromeClient() {

        /**
         * Opens the link under the touch point in an external app through an ACTION_VIEW intent.
         * Returning false tells the WebView that no new window was created.
         */
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            val result = view?.hitTestResult
            val data = result?.extra
            data?.let {
                val context = view?.context
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                context?.startActivity(browserIntent)
            }

            return false
        }
    }

    inner class ZipReaderWebViewClient : WebViewClient() {
        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        /**
         * Trace: a load starts and sets loadingFinished to false, and a link followed during it
         * sets redirect. The next finish then leaves loadingFinished false and clears redirect.
         * Only the finish after that sets loadingFinished back to true.
         */
        override fun onPageFinished(view: WebView, url: String) {

            if (!redirect) {
                loadingFinished = true
            }

            if (!loadingFinished || redirect) {
                redirect = false
            }
        }

        override fun onPageStarted(view: WebView, url: String, favIcon: Bitmap?) {
            loadingFinished = false
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {

            return super.shouldInterceptRequest(view, request)
        }

        /**
         * Handles every navigation inside this WebView and saves the target under
         * "html_zip_content_url" for onCreateView to reload later. Returning true stops the
         * WebView from loading the URL a second time.
         */
        override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
            if (!loadingFinished) {
                redirect = true
            }

            loadingFinished = false
            view.loadUrl(urlNewString)
            PrefsHelper.writeUrl("html_zip_content_url", urlNewString)
            return true
        }

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {

            return super.shouldInterceptRequest(view, url)
        }
    }


    companion object {

        val TAG: String = ZipReaderFragment::class.java.simpleName
        val CONTENT_PATH: String = "content_path"

        /**
         * The path is stored under CONTENT_PATH, which onCreate reads back.
         */
        fun newInstance(contentPath: String?): ZipReaderFragment {
            val fragment = ZipReaderFragment()

            val args = Bundle()

            args.putString(CONTENT_PATH, contentPath)

            fragment.arguments = args

            return fragment
        }
    }
}
