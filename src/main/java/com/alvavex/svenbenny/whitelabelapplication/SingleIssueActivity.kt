/*
 * Gets a single-issue publication onto the device and opens it, picking the source from resource
 * flags read in onCreate. The flags choose between an expansion file fetched through the Google
 * Play downloader library (isSingleIssueAppGoogle), a MIB copied from assets on a background task
 * (isSingleIssueAppAmazon), or content described by the AppConfig given to appConfigReceived and
 * downloaded through IssueManager. Every path reports into one progress view inflated into
 * content_frame, updated from onDownloadProgress, onEventMainThread and
 * SingleIssueDownloadListener. State is shared through SharedPreferences (issue path, downloaded
 * flag, progress visibility), a retained downloader stub, and mRemoteService, which exists only
 * after onServiceConnected. Finished extraction opens the folder as HTML, grid or MIB. A finished
 * IssueManager download posts an EventBus event or starts MediaActivity, depending on the content
 * type.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Messenger
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller
import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.expansion.downloader.IDownloaderService
import com.google.android.vending.expansion.downloader.IStub
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.RetainFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.singleissue.SingleIssueDownloadService
import com.alvavex.svenbenny.whitelabelapplication.singleissue.SingleIssueHelper
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.apache.commons.io.FileUtils

/**
 * An activity to handle opening and downloading single issue type content.
 *
 * Depending on the build flags the content comes from Google Play expansion files
 * or from the app's assets (Amazon) and is opened as a MIB (issue.xml),
 * HTML (index.html) or grid (grid.json).
 * If the content was not downloaded yet this activity also handles these downloads.
 */
class SingleIssueActivity : WhiteLabelActivity(), IDownloaderClient {

    /**
     * Last state given to onDownloadStateChanged; mPauseStateRunnable reads it to choose the
     * status string.
     */
    private var mCurrentDownloadState: Int = 0
    /**
     * Null until onServiceConnected; the pause/continue button and DialogChoiceListener
     * dereference it with !!.
     */
    internal var mRemoteService: IDownloaderService? = null
    /**
     * Kept in a RetainFragment under DOWNLOADER_CLIENT_ID so it survives recreation; connected in
     * onResume and downloadSingleIssueMib, disconnected in onStop.
     */
    private var mDownloaderClientStub: IStub? = null
    /**
     * Folder the issue is unpacked into, persisted under ContentFragment.ISSUE_KEY; set in
     * onCreate and replaced by the product's issue directory when an IssueManager download
     * completes.
     */
    private var mSingleIssuePath: String? = null
    /**
     * Loaded from IS_SINGLE_ISSUE_DOWNLOADED in onCreate; when true, appConfigReceived runs an
     * update check instead of a first download.
     */
    var isSingleIssueDownloaded: Boolean = false
    /**
     * Set when the user accepts a re-download in showDialog and passed into the open-content
     * events; reset in onResume.
     */
    var isAutoUpdateType: Boolean = false
    /**
     * True from onStop to onResume, so onDownloadStateChanged records the state but skips all UI
     * work meanwhile.
     */
    private var mActivityStopped: Boolean = false

    private var mPrefs: SharedPreferences? = null
    private var mAppConfig: AppConfig? = null
    /**
     * Built from AppConfig in appConfigReceived; SingleIssueDownloadListener dereferences it, so
     * it must be set before a download is started.
     */
    var mproduct: ProductInfo? = null

    /**
     * Created on the main looper in onCreate; downloader and listener callbacks post their view
     * changes through it.
     */
    private var mHandler: Handler? = null


    /**
     * Paused UI: the status text for mCurrentDownloadState and a play button whose click asks the
     * service to continue.
     */
    private val mPauseStateRunnable = Runnable {
        addProgressView()
        val statusText = findViewById(R.id.singleissue_progress_text) as TextView
        statusText.setText(Helpers.getDownloaderStringResourceIDFromState(mCurrentDownloadState))

        val b = findViewById(R.id.pause_continue_button) as ImageButton
        b.setVisibility(View.VISIBLE)
        b.setImageResource(R.drawable.media_button_play) // icon for download resume

        b.setOnClickListener { mRemoteService!!.requestContinueDownload() }
    }

    /**
     * Downloading UI: a pause icon whose click asks the service to pause; the counterpart of
     * mPauseStateRunnable.
     */
    private val mContinueStateRunnable = Runnable {
        addProgressView()
        val b = findViewById(R.id.pause_continue_button) as ImageButton
        b.setImageResource(R.drawable.media_button_pause)
        b.setVisibility(View.VISIBLE)
        b.setOnClickListener { mRemoteService!!.requestPauseDownload() }
    }

    /**
     * Shows the user UI to show downloading progress
     */
    private fun addProgressView() {
        // Keeps the method idempotent; it is called from many paths, and a second inflate would
        // stack a duplicate progress view.
        if (null != findViewById<View>(R.id.singleissue_progress)) {
            // View already there....
            return
        }
        // Let's remove loading spinner if it's there since we have something for user in meantime
        val loadingSpinner = supportFragmentManager
                .findFragmentByTag(resources.getString(R.string.nowreading_title))

        // The spinner fragment is found by the nowreading_title string used as its tag; if none is
        // there, nothing is removed.
        if (null != loadingSpinner) {
            supportFragmentManager.beginTransaction().remove(loadingSpinner).commit()
        }
        // Inflated without a parent and then attached to content_frame; onPause and this method
        // detect it by the singleissue_progress id.
        val progressView = layoutInflater.inflate(R.layout.singleissue_progress_ui, null)
        (findViewById(R.id.content_frame) as ViewGroup).addView(progressView)
    }

    /**
     * Downloads a single issue mib from  Google Play expansion
     */
    private fun downloadSingleIssueMib() {
        // Build an Intent to start this activity from the Notification
        val notifierIntent = Intent(this, javaClass)
        // CLEAR_TOP lets the notification bring back an existing instance of this activity rather
        // than stacking a new one.
        notifierIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP

        /*
         * Start the download service (if requested). This is fine to call if the
         * main activity is up or it is not running. The pending intent brings
         * this activity back when the Notification is clicked.
         */
        val pendingIntent = PendingIntent.getActivity(this, 0,
                notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // If the package lookup throws, the result stays 0 and still goes into the
        // NO_DOWNLOAD_REQUIRED comparison below.
        var startResult = 0
        try {
            startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                    pendingIntent, SingleIssueDownloadService::class.java)
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.e(LOG_TAG, "Can't find our own package name... Something has gone seriously wrong here.")
            e.printStackTrace()
        }

        LogUtils.d(LOG_TAG, "Start result: " + startResult)

        /**
         * If start result does not indicate that downloading is required, open view.
         * If downloading is needed, start downloading.
         */
        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            // Will start downloading MIB from Google Play Expansions
            mHandler!!.post {
                // onPause writes this flag, so a recreated activity puts back the progress view
                // and button it showed before.
                val isDisplayingUi = mPrefs!!.getBoolean(PROGRESS_VISIBLE_KEY, false)
                if (isDisplayingUi) {
                    // Restore the progress UI that was visible before
                    addProgressView()
                    findViewById<View>(R.id.pause_continue_button).visibility = View.VISIBLE
                }
            }

            // Reuse the retained downloader client stub or create a new one
            val fragmentManager = supportFragmentManager
            val retainFragment = RetainFragment.findOrCreateRetainFragment<IStub>(fragmentManager,
                    DOWNLOADER_CLIENT_ID)
            mDownloaderClientStub = retainFragment.retainObject as IStub?
            if (null == mDownloaderClientStub) {
                mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SingleIssueDownloadService::class.java)
                // Storing the new stub in the retained fragment lets onResume and onStop after a
                // rotation reconnect and disconnect this same stub.
                retainFragment.retainObject = mDownloaderClientStub
            }
            // Connect to Google Play Expansion Service
            mDownloaderClientStub?.connect(this)
        } else
            openSingleIssueMib()
    }

    /**
     * Locks the orientation on the device; to ensure that the orientation
     * does not change during a download.
     */
    private fun lockOrientation() {
        // SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices map the current
        // rotation to a fixed orientation instead. The two landscape mappings swap when
        // isSingleIssueAppAmazon is set: ROTATION_90 gives LANDSCAPE normally and
        // REVERSE_LANDSCAPE with the flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Older devices: lock to the orientation matching the current rotation
            when ((getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation) {
                Surface.ROTATION_90 -> if (!isSingleIssueAppAmazon) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                }

                Surface.ROTATION_180 ->
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT

                Surface.ROTATION_0 ->
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                else ->
                    if (!isSingleIssueAppAmazon) {
                        // ROTATION_270 lands here and gets the opposite landscape from
                        // ROTATION_90.
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    } else {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
            }

        } else {
            // Jelly Bean MR2 or newer: lock to the current orientation
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
    }

    /**
     * Opens the mib stored previously in mSingleIssuePath
     */
    private fun openSingleIssueMib() {
        LogUtils.d(LOG_TAG, "Opening single issue mib")
        // Needs mSingleIssuePath to be non-null; onCreate always sets it before any caller can
        // run.
        val mibIssueFile = File(mSingleIssuePath!!)
        // Extraction starts only when the folder is absent, is not a directory, or is empty; a
        // populated folder leaves this method without starting anything.
        if (!mibIssueFile.exists() || !mibIssueFile.isDirectory || mibIssueFile.listFiles().size <= 0) {
            // Skipping decompressing process if it has already finished
            if (mMIBDecompressor != null && !mMIBDecompressor!!.isDecompressing) {
                // Posted so that the orientation and view changes run on the main looper,
                // whichever callback called this method.
                mHandler!!.post {
                    lockOrientation()
                    addProgressView()
                }

                // Start async decompressing now that we have MIB
                mMIBDecompressor!!.extractMibToFolder(
                        SingleIssueHelper.getExpansionFilePath(this),
                        mSingleIssuePath, false)
            }
        }
    }

    /**
     * Counterpart of addProgressView, called once decompression succeeds.
     */
    private fun removeProgressView() {
        val pv = findViewById<View>(R.id.singleissue_progress)
        (findViewById(R.id.content_frame) as ViewGroup).removeView(pv)
    }

    /**
     * Undoes lockOrientation; called after a successful extraction and from DialogChoiceListener
     * when a download fails.
     */
    fun unlockOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun appConfigReceived(appConfig: AppConfig?) {
        // A null config leaves the activity as it is; nothing is built or downloaded.
        if (appConfig == null) {
            return
        }

        mAppConfig = appConfig
        mproduct = ProductInfo(this)
        mproduct!!.contentUrl = appConfig.single_issue_content_url
        mproduct!!.contentId = appConfig.single_issue_content_id.toInt()
        mproduct!!.id = appConfig.single_issue_id
        mproduct!!.title = appConfig.single_issue_content_title ?: ""
        mproduct!!.contentType = appConfig.single_issue_content_type
        // Storage path and id are joined without a separator, so storagePath needs a trailing one;
        // for example "/data/issues/" and id 42 give "/data/issues/42".
        mproduct!!.issueDirectory = FulfillmentService.getService()!!.storagePath + mproduct!!.id
        mproduct!!.readMibBackwards = appConfig.single_issue_enable_mib_read_backwards

        /**
         * Stop if lollipop is not supported
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the user gets a toast and the flow stops before any download or
            // update check.
            Toast.makeText(getApplicationContext(), R.string.pdf_read_version_error, Toast.LENGTH_LONG).show()
            return
        }
        if (mproduct!!.contentId == 0) {
            // A contentId of 0 is treated as having no content to fetch.
            Toast.makeText(getApplicationContext(), R.string.single_issue_app_fail, Toast.LENGTH_LONG).show()
            return
        }

        // The config's contentId is compared with the id read back from mib_id.txt. For example,
        // config 12 and file "11" show the update dialog. A missing file reads as 0, so no dialog
        // is shown. For video the dialog's decline button is labelled play, and for other types
        // read.
        if (isSingleIssueDownloaded) {
            val currentMagIdRead = mproduct!!.contentId
            val newContentId = getContentId(mproduct!!).toInt()
            if (newContentId != 0 && currentMagIdRead != newContentId &&
                    mproduct!!.contentType == "video") {
                showDialog(mproduct, resources.getString(R.string.updated_issue_alert_title),
                        resources.getString(R.string.updated_issue_alert_message),
                        resources.getString(R.string.updated_issue_alert_button_play),
                        resources.getString(R.string.updated_issue_alert_button_download),
                        SingleIssueDownloadListener(mproduct!!.contentId.toLong()))
            } else if (newContentId != 0 && currentMagIdRead != newContentId) {
                showDialog(mproduct, resources.getString(R.string.updated_issue_alert_title),
                        resources.getString(R.string.updated_issue_alert_message),
                        resources.getString(R.string.updated_issue_alert_button_read),
                        resources.getString(R.string.updated_issue_alert_button_download),
                        SingleIssueDownloadListener(mproduct!!.contentId.toLong()))
            }

        } else {
            // First run: the progress view is shown and the product goes to IssueManager, which
            // reports back through SingleIssueDownloadListener.
            addProgressView()
            IssueManager.getInstance()!!.
                    startDownload(this.mproduct!!, SingleIssueDownloadListener(mproduct!!.contentId.toLong()))
        }
    }

    /**
     * Returns the full text of mib_id.txt in the issue directory, or "0" when the file is absent.
     * appConfigReceived calls toInt on the result, so the file must hold a bare integer.
     */
    fun getContentId(product: ProductInfo): String {
        var readStr = "0"
        val cidFile = File(product.issueDirectory, "mib_id.txt")
        if (cidFile.exists()) {
            // The buffer is sized to the file length so the whole file can be read in one call.
            val buffer = ByteArray(cidFile.length().toInt())
            val fis = FileInputStream(cidFile)
            try {
                fis.read(buffer)
                readStr = String(buffer)
            } finally {
                fis.close()
            }
        }
        return readStr
    }

    override fun newContentFragmentFromMIB(mibFolderPath: String?, startPosition: Int, isSingleIssue: Boolean, readMibBackwards: Boolean) {
        // Clears the window background before the base class builds the MIB fragment.
        window
                .setBackgroundDrawable(null)
        super.newContentFragmentFromMIB(mibFolderPath, startPosition, isSingleIssue, readMibBackwards)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // FulfillmentService is bound only when a connection is available; offline, no binding is
        // made.
        if (NetworkUtils.isConnectionAvailable(this)) {
            bindService(Intent(getApplicationContext(),
                    FulfillmentService::class.java),
                    mFulfillmentServiceConnection, Context.BIND_AUTO_CREATE)
        }

        mHandler = Handler(mainLooper)

        // These resource flags decide which acquisition path runs later in this method and in the
        // lifecycle callbacks.
        isSingleIssueAppGoogle = resources.getBoolean(R.bool.is_single_issue_app_google)
        isSingleIssueAppAmazon = resources.getBoolean(R.bool.is_single_issue_app_amazon)
        isSingleIssueApp = resources.getBoolean(R.bool.is_single_issue_app)

        mPrefs = getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        mSingleIssuePath = mPrefs!!.getString(ContentFragment.ISSUE_KEY, null)
        isSingleIssueDownloaded = mPrefs!!.getBoolean(IS_SINGLE_ISSUE_DOWNLOADED, false)

        // The path is built once and persisted: the external Downloads directory when storage is
        // mounted, otherwise internal files, for example ".../Download/my_single_issue/" with a
        // trailing separator.
        if (mSingleIssuePath == null) {
            // No stored path yet, build one and remember it
            val storageDir : String
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                storageDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath
            } else {
                storageDir = filesDir.absolutePath
            }
            mSingleIssuePath = storageDir + File.separator + SINGLE_ISSUE_PATH + File.separator
            mPrefs!!.edit().putString(ContentFragment.ISSUE_KEY, mSingleIssuePath).apply()
        }
        // Called after the path and flags are set, so they already hold their values while the
        // base class initialises.
        super.onCreate(savedInstanceState)

        // Fetch or extract the single issue if it isn't downloaded yet
        if (!isSingleIssueDownloaded && !isSingleIssueApp) {
            // The license check comes first. An app error closes the activity; otherwise,
            // delivered expansion files are extracted and missing ones are downloaded.
            if (isSingleIssueAppGoogle) {
                val fragmentManager = supportFragmentManager
                // Picks up a stub retained from an earlier instance, so onResume can reconnect it
                // before the license check completes.
                mDownloaderClientStub = (RetainFragment.findOrCreateRetainFragment<IStub>(fragmentManager,
                        DOWNLOADER_CLIENT_ID) as RetainFragment<IStub>)
                        .retainObject as IStub?
                SingleIssueHelper.checkGooglePlayLicense(
                        this, object : SingleIssueHelper.LicenseCheckListener {
                    override fun licenseCheckCompleted(licenseFlag: Int) {
                        if (licenseFlag == SingleIssueHelper.LicenseCheckListener.LICENCE_CHECK_APP_ERROR) {
                            Toast.makeText(getApplicationContext(), R.string.single_issue_license_app_fail, Toast.LENGTH_LONG).show()
                            finish()
                            return
                        }
                        if (SingleIssueHelper.isExpansionFilesDelivered(getApplicationContext())) {
                            LogUtils.d(LOG_TAG, "Expansion files delivered")
                            // Check if MIB is already decompressed or start decompressing from apk expansion now that we have MIB
                            mHandler!!.post { openSingleIssueMib() }

                        } else {
                            // Start downloading mib
                            LogUtils.d(LOG_TAG, "Expansion not files delivered")
                            downloadSingleIssueMib()
                        }
                    }
                })
            }

            // Check if amazon issue is downloaded.
            if (isSingleIssueAppAmazon) {
                // Any one of the three content markers counts as already present; the asset MIB is
                // copied only when all three are missing.
                val issueXml = File(mSingleIssuePath + File.separator + "issue.xml")
                val indexHtml = File(mSingleIssuePath + File.separator + "index.html")
                val gridJson = File(mSingleIssuePath + File.separator + "grid.json")
                if (!issueXml.exists() && !indexHtml.exists() && !gridJson.exists()) {
                    val sourcePath = SingleIssueHelper.getAmazonSingleIssueMibFromAssets(this)
                    object : AsyncTask<String, Void, Boolean>() {
                        // Written in doInBackground and read in onPostExecute, which the framework
                        // runs afterwards.
                        internal lateinit var targetPath: String
                        override fun onPreExecute() {
                            lockOrientation()
                            addProgressView()
                            // Use the same progress UI as Google MIB downloads
                            val mp = findViewById(R.id.singleissue_progress_bar) as ProgressBar
                            mp.setIndeterminate(true)
                            val txt = findViewById(R.id.singleissue_progress_text) as TextView
                            txt.setText(getString(R.string.initializing_string))
                        }

                        // params[0] is SINGLE_ISSUE_ASSET_PATH plus the asset name; an IOException
                        // from the copy becomes false.
                        override fun doInBackground(vararg params: String): Boolean? {
                            targetPath = params[0]
                            try {
                                copyMIBFromAssets(targetPath)
                            } catch (e: IOException) {
                                return false
                            }

                            return true
                        }

                        override fun onPostExecute(success: Boolean?) {
                            // success cannot be null here, because doInBackground returns only
                            // true or false.
                            if (!success!!) {
                                LogUtils.e(LOG_TAG, "Unrecoverable error, failed to copy singleIssueMib")
                                // If we could not copy the mib back from assets, something unrecoverable
                                // has happened; close the activity.
                                val failed = AlertDialog.Builder(this@SingleIssueActivity)
                                failed.setMessage(R.string.single_issue_amazon_mib_missing)
                                        .setCancelable(false).setNeutralButton(android.R.string.ok
                                ) { _, _ -> this@SingleIssueActivity.finish() }
                                        .show()
                            } else {
                                // If the copy was successful, extract the mib.
                                val mp = findViewById(R.id.singleissue_progress_bar) as ProgressBar
                                // Switches to determinate mode; a DecompressEvent marked as
                                // started then sets the max, and progress events fill it.
                                mp.setIndeterminate(false)

                                // Start decompressing
                                if (!mMIBDecompressor!!.isShutdown)
                                    // Extracts from the copy under filesDir into mSingleIssuePath,
                                    // unless the decompressor is shut down; progress comes back as
                                    // DecompressEvent.
                                    mMIBDecompressor!!.extractMibToFolder(
                                            filesDir.toString() + File.separator + targetPath,
                                            mSingleIssuePath, true)
                            }
                        }
                    }.execute(SINGLE_ISSUE_ASSET_PATH + File.separator + sourcePath)
                }
            }
            val bar = supportActionBar
            // The title is hidden only on this path, where the issue is not yet downloaded.
            bar!!.setDisplayShowTitleEnabled(false)
        }
    }

    override fun onDownloadProgress(progress: DownloadProgressInfo) {
        // Called by the downloader stub; all view changes are posted to the main looper, and the
        // totals are converted with toInt for ProgressBar.
        mHandler!!.post {
            val statusText = findViewById(R.id.singleissue_progress_text) as TextView
            val progressBar = findViewById(R.id.singleissue_progress_bar) as ProgressBar
            progressBar.max = progress!!.mOverallTotal.toInt()
            progressBar.progress = progress.mOverallProgress.toInt()

            // Three lines: amount downloaded out of the total, time remaining, and speed in KB/s.
            statusText.text = getString(R.string.downloaded_progress) +
                    ' '.toString() + Helpers.getDownloadProgressString(progress.mOverallProgress,
                    progress.mOverallTotal) + "\n" +
                    getString(R.string.download_time_remaining) + ": " +
                    Helpers.getTimeRemaining(progress.mTimeRemaining) + "\n" +
                    String.format("%s KB/s", Helpers.getSpeedString(progress.mCurrentSpeed))
        }
    }

    override fun onDownloadStateChanged(newState: Int) {
        // State is stored and logged before the stop check, so mPauseStateRunnable shows the
        // latest state even if it arrived while stopped.
        mCurrentDownloadState = newState
        LogUtils.i(LOG_TAG, getString(Helpers.getDownloaderStringResourceIDFromState(newState)))
        if (mActivityStopped)
            return

        when (newState) {
            IDownloaderClient.STATE_DOWNLOADING -> {
                // Locks orientation for the whole download; it is unlocked after extraction or
                // from the failure dialog.
                lockOrientation()
                mHandler!!.post(mContinueStateRunnable)
            }
            IDownloaderClient.STATE_COMPLETED -> {
                mHandler!!.post { findViewById<View>(R.id.pause_continue_button)?.visibility = View.GONE }
                // A completed expansion download goes straight into extraction from the expansion
                // file.
                openSingleIssueMib()
            }
            IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE -> {
                mHandler!!.post(mPauseStateRunnable)
                Toast.makeText(this, Helpers.getDownloaderStringResourceIDFromState(newState),
                        Toast.LENGTH_LONG).show()
            }
            IDownloaderClient.STATE_PAUSED_BY_REQUEST -> mHandler!!.post(mPauseStateRunnable)
            IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION -> {
                mHandler!!.post(mPauseStateRunnable)
                // Ask whether to continue the download over the cellular connection
                val size = SingleIssueHelper.getExpansionFileSize(getApplicationContext()) / 1024 / 1024
                val mbDownloadText = String.format("Continue downloading %d MB over cellular connection?", size)
                val mpb = AlertDialog.Builder(this)
                mpb.setTitle(Helpers.getDownloaderStringResourceIDFromState(newState))
                        .setMessage(mbDownloadText).setPositiveButton(
                        android.R.string.ok, DialogChoiceListener(DialogChoiceListener.DOWNLOAD, this))
                        .setNeutralButton(getString(R.string.singleissue_open_wifi_settings),
                                DialogChoiceListener(DialogChoiceListener.WIFI_SETTING,
                                        this))
                        .setNegativeButton(android.R.string.cancel, CancelClickListener)
                        .show()
            }
            // Every failure state shows one non-cancelable dialog whose OK button runs the
            // FAILED_DOWNLOAD branch of DialogChoiceListener.
            IDownloaderClient.STATE_FAILED_UNLICENSED, IDownloaderClient.STATE_FAILED_FETCHING_URL, IDownloaderClient.STATE_FAILED_SDCARD_FULL, IDownloaderClient.STATE_FAILED_CANCELED, IDownloaderClient.STATE_FAILED -> {
                val d = AlertDialog.Builder(this)
                d.setTitle(getString(R.string.store_download_failed)).setMessage(
                        Helpers.getDownloaderStringResourceIDFromState(newState)).setNeutralButton(
                        android.R.string.ok, DialogChoiceListener(DialogChoiceListener.FAILED_DOWNLOAD, this)
                ).setCancelable(false).show()
            }
        }
    }

    override fun onEventMainThread(event: DecompressEvent?) {

        // An exact class comparison, so subclasses of DecompressEvent are ignored here.
        if (event!!.javaClass != DecompressEvent::class.java)
            return

        if (event.isStarted) {
            val progressBar = findViewById(R.id.singleissue_progress_bar) as ProgressBar
            progressBar.max = event.mNumOfEntries
        } else if (event.isDone) {
            /// Done decompressing procceed with MIB when progress view is removed
            if (event.result) {
                removeProgressView()
                unlockOrientation()
                val indexFilePath = File(
                        event.mDecompressPath + File.separator + "index.html")
                val gridJsonPath = File(
                        event.mDecompressPath + File.separator + "grid.json")

                // index.html takes precedence over grid.json, and a folder with neither is opened
                // as a MIB.
                if (indexFilePath.exists()) {
                    newContentFragmentFromHTML("file://" + event.mDecompressPath + "index.html")
                } else if (gridJsonPath.exists()) {
                    // The grid is opened from its folder; loadGridContent looks for grid.json in it.
                    newContentFragmentFromGrid(File(event.mDecompressPath).path)
                } else {
                    newContentFragmentFromMIB(event.mDecompressPath, true, false)
                }
            } else {
                // Remove mib folder
                FileUtils.deleteQuietly(File(mSingleIssuePath!!))
                // The folder was deleted just before this, so the next launch finds it missing and
                // openSingleIssueMib extracts again.
                Toast.makeText(this, R.string.single_issue_decompress_failed, Toast.LENGTH_LONG).show()
                finish()
            }
        } else {
            val progressBar = findViewById(R.id.singleissue_progress_bar) as ProgressBar
            progressBar.progress = event.mProgress!!.toInt()
            val progressText = findViewById(R.id.singleissue_progress_text) as TextView
            val progressTextExtract = findViewById(R.id.singleissue_extract_progress_txt) as TextView

            // For example, 46 of 50 entries gives 92, which is above 90, so the number is dropped
            // from the text and the dot animation starts.
            val percentage = (event.mProgress!!*100/(event.mNumOfEntries*1.0f)).toInt()
            if(percentage > 90) {
                progressText.text = getString(R.string.decompressProgressBarTitle)
                showExtractionAnimation(progressTextExtract, percentage);
            } else {
                progressText.text = getString(R.string.decompressProgressBarTitle) +
                        String.format(" %d", (event.mProgress!!*100/(event.mNumOfEntries*1.0f)).toInt()) + " %"
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // commit writes synchronously, so the flag is stored before onPause returns;
        // downloadSingleIssueMib reads it on the next run.
        mPrefs!!.edit().putBoolean(PROGRESS_VISIBLE_KEY, findViewById<View>(R.id.singleissue_progress) != null).commit()
    }

    override fun onResume() {
        isAutoUpdateType = false
        mActivityStopped = false

        if (isSingleIssueAppGoogle) {
            // Reconnects the retained stub; it is null when no stub was retained or created yet.
            mDownloaderClientStub?.connect(this)
        }
        //Disabling back button
        enableActionBackButton(false)
        super.onResume()
    }

    override fun onServiceConnected(m: Messenger) {
        // Builds the service proxy, then gives the service this stub's messenger so progress and
        // state reach this activity; mDownloaderClientStub must be non-null.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m)
        mRemoteService!!.onClientUpdated(mDownloaderClientStub!!.messenger)
    }

    override fun onStop() {
        // Set before disconnecting, so that any state callbacks still arriving skip their UI work.
        mActivityStopped = true
        if (isSingleIssueAppGoogle) {
            mDownloaderClientStub?.disconnect(this)
        }
        super.onStop()
    }

    /**
     * Receives IssueManager progress and completion for mproduct and drives the same progress view
     * used by the expansion path.
     */
    inner class SingleIssueDownloadListener(l: Long) : MIBDownloadService.IssueDownloadListener {

        override fun onProgress(issueUrl: String, progress: Long, total: Long) {

            // For example, 30 of 120 gives 25.0, shown as "25 %".
            val progressCompleted = progress.toFloat() / total.toFloat() * 100.0f

            mHandler!!.post {
                val statusText = findViewById(R.id.singleissue_progress_text) as TextView
                val progressBar = findViewById(R.id.singleissue_progress_bar) as ProgressBar
                progressBar.max = total.toInt()
                progressBar.progress = progress.toInt()
                statusText.text = getString(R.string.downloaded_progress) + ' '.toString() + progressCompleted.toInt() + " %"
            }
        }

        override fun onComplete(issueUrl: String)  {
            // Replaces the issue folder with the new download, opens the content by type, then
            // persists the id, path, type and downloaded flag.
            if (!TextUtils.isEmpty(mproduct!!.issueDirectory)) {

                // Built the same way as issueDirectory in appConfigReceived; the pdf, html and
                // grid events use this path.
                val defaultMibPath = File(FulfillmentService.getService()!!.storagePath + mproduct!!.id.toString() + "")
                val dirIssue = File(mproduct!!.issueDirectory)
                // The download lands in issueDirectory plus "_temp". It replaces the old directory
                // only if it holds issue.xml, index.html or grid.json, or if the type is pdf or
                // video.
                val file = File(mproduct!!.issueDirectory + "_temp")
                if (file.exists()) {
                    val xmlPath = File(file.path + File.separator + "issue.xml")
                    val indexHtml = File(file.path + File.separator + "index.html")
                    val gridJson = File(file.path + File.separator + "grid.json")
                    val isPdfOrVideoContent = mproduct!!.contentType != null &&
                            (mproduct!!.contentType == "pdf" || mproduct!!.contentType == "video") &&
                            File(file.path).exists();
                    if (xmlPath.exists() || indexHtml.exists() || gridJson.exists() || (isPdfOrVideoContent)) {
                        // deleteQuietly returns false on failure, forceDelete is tried next, and
                        // its exception is only logged; the rename runs either way.
                        if (!FileUtils.deleteQuietly(dirIssue)) {
                            try {
                                FileUtils.forceDelete(dirIssue);
                            } catch (e: Exception) {
                                e.printStackTrace();
                            }
                        }
                        file.renameTo(File(mproduct!!.issueDirectory));
                        mproduct!!.tempIssueDirectory = null;
                    }
                }
                // pdf, html and grid are opened through EventBus events; video starts
                // MediaActivity on the folder's data path in a cleared task; any other type loads
                // as a MIB.
                if (mproduct!!.contentType == "pdf") {
                    EventBus.getDefault().post(OpenPdfContent(resources.getString(R.string.pdf_content), defaultMibPath.path,
                            mproduct!!.title!!, 0, isAutoUpdateType))

                } else if (mproduct!!.contentType == "html") {
                    EventBus.getDefault().post(OpenHtmlContentEvent(resources.getString(R.string.non_mib_content_title),
                            "file://" + defaultMibPath.path + "/index.html", isAutoUpdateType))

                } else if (mproduct!!.contentType == "grid") {
                    EventBus.getDefault().post(OpenGridContent(resources.getString(R.string.grid_content),
                            defaultMibPath.path, isAutoUpdateType))
                } else if (mproduct!!.contentType == "video") {
                    val intent = Intent(this@SingleIssueActivity, MediaActivity::class.java)
                    // Start the media player in a fresh task
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtras(MediaActivity.createBundle(mproduct!!.issueDirectory + "/data"))
                    startActivity(intent)
                } else {
                    val loadMibEvent = LoadNewMIBEvent()
                    loadMibEvent.mMIBPath = mproduct!!.issueDirectory
                    loadMibEvent.mUrl = mproduct!!.contentUrl

                    if (mproduct!!.readMibBackwards) {
                        val issueXMLPath = File(mproduct!!.issueDirectory + "/issue.xml")
                        // Backward reading sets the start vertical to the number of verticals
                        // counted in issue.xml.
                        loadMibEvent.mStartVertical = IssueXmlParser.getVerticalsCount(issueXMLPath)
                        loadMibEvent.mReadMibBackwards = mproduct!!.readMibBackwards
                    }
                    EventBus.getDefault().post(loadMibEvent)
                }

                mFulfillmentBinder!!.service.saveMibId(mproduct!!.id.toString(), mproduct!!.contentId.toString())
                // Persisting the path, type and downloaded flag makes the next onCreate skip
                // acquisition, and makes appConfigReceived run the update check.
                mSingleIssuePath = mproduct!!.issueDirectory
                mPrefs!!.edit().putString(ContentFragment.ISSUE_KEY, mSingleIssuePath).apply()
                mPrefs!!.edit().putString(ContentFragment.CONTENT_TYPE, mproduct!!.contentType).apply()
                mPrefs!!.edit().putBoolean(IS_SINGLE_ISSUE_DOWNLOADED, true).apply()

            }
        }

        override fun onExtractionStarted(issueUrl: String) {
            // The views are looked up on the calling thread, and only the posted block changes
            // them.
            val progressTextExtract = findViewById(R.id.singleissue_extract_progress_txt) as TextView
            val progressBar = findViewById(R.id.singleissue_progress_bar) as ProgressBar
            val progressText = findViewById(R.id.singleissue_progress_text) as TextView
            mHandler!!.post {
                progressText.text = getString(R.string.decompressProgressBarTitle)
                // Forces the bar to its end. The animation is started with 90, which never reaches
                // the stop value of 100.
                progressBar.progress = 100
                showExtractionAnimation(progressTextExtract, 90);
            }

        }

        override fun onMetadataDownloadComplete(issueUrl: String) {
        }

        override fun onFailed(issueUrl: String, errorCode: Int) {
            // The toast is posted to the main looper, while finish is called directly.
            mHandler!!.post { Toast.makeText(getApplicationContext(), R.string.single_issue_license_app_fail, Toast.LENGTH_LONG).show() }
            finish()
        }
    }

    /**
     * The positive button re-downloads b through IssueManager with listener c and sets
     * isAutoUpdateType. The negative button only closes the dialog. A null b makes the positive
     * button do nothing.
     */
    internal fun showDialog(b: ProductInfo?, dialogTitle: String, dialogMessage: String, readBtnTxt: String,
                   downloadBtnTxt: String, c: MIBDownloadService.IssueDownloadListener) {
        val builder: AlertDialog.Builder
        // The Material alert theme is used from Lollipop on, and the default dialog theme before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = AlertDialog.Builder(this,
                    android.R.style.Theme_Material_Dialog_Alert)
        } else {
            builder = AlertDialog.Builder(this)
        }
        builder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(downloadBtnTxt,
                        DialogInterface.OnClickListener { dialog, which ->
                            if (null != b) {
                                addProgressView()
                                IssueManager.getInstance()!!.reDownload(b, c)
                                isAutoUpdateType = true
                            }
                        })
                .setNegativeButton(readBtnTxt, NoOpClickListener).show()

    }

    /**
     * Animation state; both fields are null when no dot animation is running.
     */
    private var threadHandler : Handler? = null
    private var runnable: Runnable? = null


    /**
     * Cycles the text every 500 ms through empty, dot_1, dot_2, dot_3, dot_4 and back to empty. It
     * starts only when no animation is running, and a value of exactly 100 stops and resets it.
     * Any text outside those five values stays unchanged.
     */
    fun showExtractionAnimation(extractingProgress: TextView, mDecompressingProgress: Int) {
        if(threadHandler == null && runnable == null) {
            threadHandler = Handler()
            runnable = object : Runnable {
                override fun run() {
                    if (threadHandler != null) {
                        // The next tick is rescheduled first, so the loop keeps going until
                        // removeCallbacks runs and threadHandler is cleared.
                        threadHandler!!.postDelayed(this, 500)
                    }
                    if (null != extractingProgress) {

                        extractingProgress?.visibility = View.VISIBLE
                        if (extractingProgress?.text == "") {
                            extractingProgress?.setText(R.string.dot_1)
                        } else if (extractingProgress?.text == getString(R.string.dot_1)) {
                            extractingProgress?.setText(R.string.dot_2)
                        } else if (extractingProgress?.text == getString(R.string.dot_2)) {
                            extractingProgress?.setText(R.string.dot_3)
                        } else if (extractingProgress?.text == getString(R.string.dot_3)) {
                            extractingProgress?.setText(R.string.dot_4)
                        } else if (extractingProgress?.text == getString(R.string.dot_4)) {
                            extractingProgress?.setText("")
                        }
                        extractingProgress?.invalidate()
                    } else {
                        if (runnable != null) {
                            threadHandler?.removeCallbacks(runnable)
                        }
                    }
                }
            }
            // The first tick runs immediately, and later ones follow every 500 ms.
            runnable!!.run()
        }
        // Checked apart from the start check, so a first call with 100 starts the animation and
        // stops it at once.
        if(mDecompressingProgress == 100) {
            if (null != runnable) {
                threadHandler?.removeCallbacks(runnable)
            }
            threadHandler = null
            runnable = null
        }
    }

    companion object {
        val LOG_TAG = SingleIssueActivity::class.java.simpleName

        /**
         * Written in onPause and read in downloadSingleIssueMib to restore the progress view.
         */
        val PROGRESS_VISIBLE_KEY = "download_progress_visible"
        val DOWNLOADER_CLIENT_ID = "downloader_client_stub"

        //Asset folder for single issue mibs
        val SINGLE_ISSUE_ASSET_PATH = "singleissue"

        // Single issue mib folder name
        val SINGLE_ISSUE_PATH = "my_single_issue"

        /**
         * Preference key for the downloaded flag; changing this string would make existing
         * installs look undownloaded.
         */
        val IS_SINGLE_ISSUE_DOWNLOADED = "is_single_issue_dowloaded"
    }
}
