package com.alvavex.svenbenny.applib.apprater

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R

class AppRater(activity: Activity) {

    companion object {
        /**
         * Limits and isPopUpShowing are companion-wide, so setValues affects every AppRater.
         */
        var mInstance: AppRater? = null

        /**
         * Returns the shared instance, creating it for the given activity on first use
         */
        @Synchronized
        fun getInstance(activity: AlvaVexActivity): AppRater {
            // Later calls switch the shared instance to the activity passed in, so the dialog
            // always uses the current activity.
            if (mInstance == null) {
                mInstance = AppRater(activity)
            } else {
                mInstance!!.activity = activity
            }
            return mInstance!!
        }

        /**
         * SharedPreference Name
         */
        private const val APP_RATER_PREFERENCE = "app_rater_prefs"

        /**
         * SharedPreference Keys
         */
        private const val APP_EVENT_COUNT = "event_count"
        private const val APP_LAUNCH_COUNT = "launch_count"
        private const val APP_LAUNCH_DATE = "date_first_launch"
        private const val DONT_SHOW_AGAIN = "dont_show_again"

        /**
         * Max Event, App Launch and Days to show "Like Us"
         * dialog
         */
        private var MAX_EVENT_COUNT = 0
        private var MAX_LAUNCH_COUNT = 0
        private var MAX_DAYS_COUNT = 0

        private const val URL_1 = "market://details?id="
        private const val URL_2 = "http://play.google.com/store/apps/details?id="

        var isPopUpShowing = false
    }

    var prefs: SharedPreferences
    var activity: Activity

    init {
        this.prefs = activity.getSharedPreferences(APP_RATER_PREFERENCE, Context.MODE_PRIVATE)
        this.activity = activity
    }

    /**
     * @param maxDays Installed number of days before show alert
     * @param maxLaunchCount Number of times App should be launched
     * @param maxEventCount Number of Events that an app has
     */
    fun setValues(maxDays: Int, maxLaunchCount: Int, maxEventCount: Int) {
        AppRater.MAX_DAYS_COUNT = maxDays
        AppRater.MAX_LAUNCH_COUNT = maxLaunchCount
        AppRater.MAX_EVENT_COUNT = maxEventCount
    }

    private fun clearData(editor: SharedPreferences.Editor) {
        editor.clear()
        editor.apply()
    }

    /**
     * Increment Event count in SharedPreference data store
     */
    fun incrementEventHit() {
        val editor = prefs.edit()
        val eventCount = prefs.getLong(APP_EVENT_COUNT, 0)
        editor.putLong(APP_EVENT_COUNT, eventCount + 1)
        editor.apply()

        // With all three limits at zero (the default before setValues) events are counted but the
        // dialog is never checked from here.
        if (MAX_DAYS_COUNT > 0 || MAX_EVENT_COUNT > 0 || MAX_LAUNCH_COUNT > 0)
            rateUsPopCheck()
    }

    /**
     * Increment App Launch count in SharedPreference data store
     */
    fun incrementAppLaunchCount() {
        val editor = prefs.edit()
        val launchCount = prefs.getLong(APP_LAUNCH_COUNT, 0)
        editor.putLong(APP_LAUNCH_COUNT, launchCount + 1)
        editor.apply()
    }

    /**
     * Entry point of the "Like Us" flow: unless the user already chose to rate,
     * shows the dialog after a short delay once the configured number of days,
     * app launches and events has been reached.
     */
    fun rateUsPopCheck() {
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return
        }

        val editor = prefs.edit()
        val eventCount = prefs.getLong(APP_EVENT_COUNT, 0)
        val launchCount = prefs.getLong(APP_LAUNCH_COUNT, 0)
        var date_firstLaunch: Long = prefs.getLong(APP_LAUNCH_DATE, 0)

        // Zero means no first-launch date stored yet; the days threshold is then measured from
        // this first check, not from install.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis()
            editor.putLong(APP_LAUNCH_DATE, date_firstLaunch)
        }

        // MAX_DAYS_COUNT is widened to Long by 24L before multiplying, so large day counts don't
        // overflow Int; e.g. 3 days adds 3 * 86,400,000 = 259,200,000 ms.
        if (System.currentTimeMillis() >= date_firstLaunch + (MAX_DAYS_COUNT * 24L * 60 * 60 * 1000)) {
            if (launchCount >= MAX_LAUNCH_COUNT && eventCount >= MAX_EVENT_COUNT) {

                // The editor is handed to the delayed callback so the dialog's buttons can write
                // DONT_SHOW_AGAIN through it; isPopUpShowing stops a second check within the 2000
                // ms from stacking another dialog.
                Handler().postDelayed({
                    if (!isPopUpShowing)
                        rateUsPopUp(editor)
                }, 2000)
            }
        }
        // Applied even when no dialog is due, so a first-launch date set on the first check is
        // persisted.
        editor.apply()
    }

    private fun rateUsPopUp(editor: SharedPreferences.Editor) {
        isPopUpShowing = true
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogRateReview)
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_rate_review, null)
        val titleTxt = view.findViewById<View>(R.id.rate_review_title) as TextView
        val rateUsImg = view.findViewById<View>(R.id.rate_review_img) as ImageView

        titleTxt.text = "${titleTxt.text} ${getApplicationName(activity)}?"
        rateUsImg.setImageResource(R.drawable.app_icon)

        builder.setView(view)
        builder.setCancelable(false)

        builder.setPositiveButton(R.string.rate_us_positive_btn, object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i:Int) {
                editor.putBoolean(DONT_SHOW_AGAIN, true).apply()
                rateAction()
                isPopUpShowing = false
                di.dismiss()
            }
        })

        builder.setNegativeButton(R.string.rate_us_negative_btn) { di, _ ->
            isPopUpShowing = false
            di.dismiss()
        }

        // Showing a dialog on a finishing activity is skipped, and then counters and the
        // first-launch date are kept, so the check fires again later.
        if (!activity.isFinishing) {
            builder.show()

            /**
             * Clear all data
             */
            clearData(editor)
        }
    }

    private fun rateAction() {
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse((URL_1 + activity.packageName).toString()))
        intent.addFlags(this.flags())

        // When no app handles the market scheme, the web store link is opened instead, without the
        // extra flags.
        try {
            activity.startActivity(intent)
        } catch (anf: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse((URL_2 + activity.packageName).toString())))
        }
    }

    /**
     * Flags added with apps install intent to open different Activity
     */
    private fun flags(): Int {
        return Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK
    }

    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // labelRes is 0 when the label was given as a literal string, so nonLocalizedLabel is used
        // instead.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }
}
