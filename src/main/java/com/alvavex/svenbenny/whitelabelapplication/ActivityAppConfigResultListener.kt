/*
 * Reacts to the app config fetch for the activity held by a service connection. It forwards the
 * result, detaches itself from the fulfillment service, and then branches. On failure it dismisses
 * the progress UI and tells the user; on success it sets up folders, OAuth, RSS, logout, download
 * checks, analytics and the start-in flow. mFulfillmentBinder is force-unwrapped throughout, so
 * the service must be bound whenever onResult runs.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.widget.Toast
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

class ActivityAppConfigResultListener(private val connection: ActivityFulfillmentServiceConnection
) : Listeners.AppConfigRequestListener {

    /**
     * The activity is read through the connection on each access, so it always reflects whatever
     * activity the connection currently holds.
     */
    private val activity: WhiteLabelActivity
        get() = connection.activity

    /**
     * Handles the app config response. A null result means the fetch failed.
     */
    override fun onResult(result: AppConfig?) {
        // The activity receives the result first, even when it is null, before any branching.
        activity.appConfigReceived(result)
        // Removes this listener so a later config result does not run this handling again.
        activity.mFulfillmentBinder!!.service.removeAppConfigRequestListener(this)

        // On failure, stops the progress dialog, tells the user, and may still check single-issue
        // start.
        if (result == null) {
            val progressDialog = activity.progressDialog
            if (progressDialog != null && progressDialog.isShowing) {
                progressDialog.dismiss()
                // The orientation is unlocked only when a dialog was actually showing, matching
                // the success path.
                activity.unlockScreenOrientation()
            }
            // The toast is shown whether or not a dialog was dismissed.
            Toast.makeText(activity.applicationContext, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()

            // With show-at-every-launch on, a failure ends here, and no start-in check of any kind
            // runs.
            if (!activity.applicationContext.resources.getBoolean(R.bool.should_show_at_every_launch)) {
                activity.checkSingleIssueForStartIn()
            }
        } else {
            // The rate/review check sees the fresh result before any other setup.
            activity.checkRateReviewPop(result)
            // The folder flag is read from the service's stored config rather than from the
            // result, so it must already be set.
            activity.isFolderSectionEnabled = activity.mFulfillmentBinder!!.service.mAppConfig!!.isFolderSectionEnabled
            // The flag just read is also passed to saveFolderSectionEnabledState, so the stored
            // value matches the field.
            activity.saveFolderSectionEnabledState(activity.isFolderSectionEnabled)

            // OAuth setup runs only when OAuth is enabled, no URL is known yet, it is not paused,
            // and no pull-to-refresh is in progress.
            if (activity.resources.getBoolean(R.bool.app_enable_oauth)
                    && ManageOAuth.getInstance(activity.applicationContext).oAuthUrl() == null
                    && !ManageOAuth.getInstance(activity.applicationContext).isPauseState
                    && !AlvaVexActivity.PULLTOREFRESH_CALLED) {
                // saveOAuthDetails runs before checkOAuth, which receives the activity.
                ManageOAuth.getInstance(activity.applicationContext).saveOAuthDetails()
                ManageOAuth.getInstance(activity.applicationContext).checkOAuth(activity)
            }
            // The flag is set on WhiteLabelActivity itself rather than on this instance, so other
            // code reading it sees the latest config.
            WhiteLabelActivity.isRSSFeedEnabled = result.isRssFeedEnabled
            // An RSS feed takes priority. Otherwise logout is shown for a Firebase social user
            // when social sign-in is configured, or for a stored OAuth token.
            if (WhiteLabelActivity.isRSSFeedEnabled) {
                activity.showRSSFeed()
                activity.setRSSFeedURL(result.rssFeedUrl)
            } else if (activity.resources.getBoolean(R.bool.fcm_json_enabled) &&
                    activity.resources.getBoolean(R.bool.brand_enable_social_sign_in) &&
                    (activity.resources.getBoolean(R.bool.enable_facebook_sign_in)
                            || activity.resources.getBoolean(R.bool.enable_google_sign_in)
                            || activity.resources.getBoolean(R.bool.enable_twitter_sign_in))) {
                // In this branch a stored OAuth token is never consulted, even when OAuth is
                // enabled, because the branches are mutually exclusive.
                if ((activity.fireBaseAuth.currentUser != null)) {
                    activity.showLogout()
                }
            } else {
                if (activity.resources.getBoolean(R.bool.app_enable_oauth)) {
                    val oAuth = SharedPrefManager.getInstance(activity.applicationContext).oAuth
                    // Only a non-null access_token shows logout; otherwise the logout state is
                    // left unchanged.
                    if (oAuth.access_token != null) {
                        //If Application has app oauth
                        activity.showLogout()
                    }
                }
            }

            // These steps run after the logout state is set, so the options menu reflects it.
            activity.invalidateOptionsMenu()
            // Pending download notices and downloaded mibs are checked only after a config has
            // arrived, never on failure.
            activity.checkPendingDownloadComplete()
            activity.checkForDownloadedMibs()
            activity.initAnalytics()

            // Live windows are shown on every successful config, regardless of RSS or logout
            // state.
            activity.showLiveWindows()

            // With show-at-every-launch on, start-in is skipped for single-issue Amazon or Google
            // apps.
            if (activity.applicationContext.resources.getBoolean(R.bool.should_show_at_every_launch)) {
                // For example, with show-at-every-launch on and isSingleIssueAppGoogle true,
                // neither checkStartIn nor checkSingleIssueForStartIn runs.
                if (!WhiteLabelActivity.isSingleIssueAppAmazon && !WhiteLabelActivity.isSingleIssueAppGoogle) {
                    activity.checkStartIn()
                }
            } else {
                // This is the same single-issue check the failure path runs when
                // show-at-every-launch is off.
                activity.checkSingleIssueForStartIn()
            }

            // Saves the logout settings only when the service holds a config.
            if (activity.mFulfillmentBinder!!.service.mAppConfig != null) {
                // mLogoutPreferences is force-unwrapped, so it must be set whenever the service
                // holds a config.
                activity.mLogoutPreferences!!
                        .saveLogoutEnabled(activity.mFulfillmentBinder!!.service.mAppConfig!!.isLogoutEnabled)
                activity.mLogoutPreferences!!
                        .saveLogoutType(activity.mFulfillmentBinder!!.service.mAppConfig!!.getLogoutType())
            }

            // The progress dialog is dismissed last, after all config handling has been done.
            val progressDialog = activity.progressDialog
            // This matches the failure path; when no dialog is showing, the screen orientation is
            // left as it is.
            if (progressDialog != null && progressDialog.isShowing) {
                progressDialog.dismiss()
                activity.unlockScreenOrientation()
            }
        }
    }
}
