/*
 * Stores login-related values (session token and key, OAuth code, roles, expiry times, counters,
 * flags and a set of issue ids) in one private SharedPreferences file and reads them back. Each
 * instance opens that file and one Editor in its constructor. Every save and remove method writes
 * through that shared Editor and commits right away, so no change waits for a later call. Getters
 * first check contains and return null, 0 or false for a missing key. clear and clearOAuthDetails
 * each remove a fixed group of keys.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Set;

public class LoginPreferences {

    /**
     * Name of the preferences file; all instances open it by this name, so they read and write the
     * same stored values.
     */
    public static final String PREFERENCE_LOGIN = "loginPreferences";

    /**
     * Keys inside the file; renaming one leaves values already stored under the old string
     * unreachable by these methods.
     */
    public static final String PREFERENCE_SESSION_TOKEN = "sessionToken";
    public static final String PREFERENCE_SESSION_TOKEN_KEY = "sessionTokenKey";
    public static final String PREFERENCE_OAUTH_CODE = "oauth_code";
    public static final String PREFERENCE_DEVICE_ID = "deviceId";
    public static final String PREFERENCE_TRIAL_EXPIRY_DATE = "trialExpiryDate";
    public static final String PREFERENCE_USER_ROLE = "userRole";
    public static final String PREFERENCE_OAUTH_USER_ROLE = "oauth_user_role";
    public static final String PREFERENCE_AD_FREQUENCY_COUNT = "adFrequency";
    public static final String PREFERENCE_CANCEL_DOWNLOADING_ISSUE = "cancelDownloadingIssue";
    public static final String PREFERENCE_EXIT_LOGIN = "exitLogin";
    public static final String PREFERENCE_OAUTH_EXIT_LOGIN = "oauth_exit_login";
    public static final String PREFERENCE_REVOKE_ISSUES = "revokeIssues";

    public static final String PREFERENCE_MIB_COUNT = "mibCount";
    public static final String PREFERENCE_VERTICAL_COUNT = "verticalCount";
    public static final String PREFERENCE_MIB_PUSHES_LEFT_COUNT = "mibPushesLeft";

    public static final String PREFERENCE_ISSUE_IDS = "issue_ids";

    public static final String PREFERENCE_OAUTH_EXPIRE_TIME = "oauth_expire_time";

    /**
     * Both are created once per instance and used by every method; each put or remove on the
     * Editor is followed by its own commit.
     */
    public SharedPreferences mSharedPreferences;
    public SharedPreferences.Editor mEditor;

    /**
     * Used only by getDeviceId, which needs a ContentResolver to read ANDROID_ID.
     */
    public Context mContext;

    public LoginPreferences(final Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_LOGIN, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        mContext = context;
    }

    /**
     * Removes the session token key, the session token and the user role, committing after each
     * one that exists; every other key, including OAuth values, trial expiry, counters, flags and
     * issue ids, stays stored.
     */
    public void clear() {
        removeSessionTokenKey();
        removeSessionToken();
        removeUserRole();
    }

    /**
     * Removes only the OAuth code and OAuth expiry time; the OAuth user role and OAuth exit flag
     * keep their stored values.
     */
    public void  clearOAuthDetails() {
        removeOauthCode();
        removeOAuthExpiryTime();
    }

    /**
     * commit writes synchronously on the calling thread, and its boolean result is not used here.
     */
    public void saveSessionToken(final String sessionToken) {
        mEditor.putString(PREFERENCE_SESSION_TOKEN, sessionToken);
        mEditor.commit();
    }

    public void saveOauthCode(final String oauthCode) {
        mEditor.putString(PREFERENCE_OAUTH_CODE, oauthCode);
        mEditor.commit();
    }

    public void saveSessionTokenKey(final String sessionTokenKey) {
        mEditor.putString(PREFERENCE_SESSION_TOKEN_KEY, sessionTokenKey);
        mEditor.commit();
    }

    /**
     * Stored as given with no unit conversion; getTrialExpiryDate returns 0 when nothing was
     * saved.
     */
    public void saveTrialExpiryDate(final long trialExpiryDate) {
        mEditor.putLong(PREFERENCE_TRIAL_EXPIRY_DATE, trialExpiryDate);
        mEditor.commit();
    }

    public void saveUserRole(final String userRole) {
        mEditor.putString(PREFERENCE_USER_ROLE, userRole);
        mEditor.commit();
    }

    public void saveOauthUserRole(final String userRole) {
        mEditor.putString(PREFERENCE_OAUTH_USER_ROLE, userRole);
        mEditor.commit();
    }

    public void saveAdFrequencyCount(final int adFrequencyCount) {
        mEditor.putInt(PREFERENCE_AD_FREQUENCY_COUNT, adFrequencyCount);
        mEditor.commit();
    }

    public void saveCancelDownloadingIssue(final boolean cancelDownloadingIssue) {
        mEditor.putBoolean(PREFERENCE_CANCEL_DOWNLOADING_ISSUE, cancelDownloadingIssue);
        mEditor.commit();
    }

    public void saveExitLogin(final boolean exitLogin) {
        mEditor.putBoolean(PREFERENCE_EXIT_LOGIN, exitLogin);
        mEditor.commit();
    }

    public void saveOauthExitLogin(final boolean exitLogin) {
        mEditor.putBoolean(PREFERENCE_OAUTH_EXIT_LOGIN, exitLogin);
        mEditor.commit();
    }

    /**
     * A stored id is returned as is, even an empty string; only a missing key leads to reading
     * ANDROID_ID, which is then committed so later calls return the saved value without asking the
     * system again.
     */
    public String getDeviceId() {
        String deviceId = null;
        if (mSharedPreferences.contains(PREFERENCE_DEVICE_ID)) {
            deviceId = mSharedPreferences.getString(PREFERENCE_DEVICE_ID, "");
        }

        // If no deviceId is stored yet, take the ANDROID_ID and store it in shared preferences
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            mEditor.putString(PREFERENCE_DEVICE_ID, deviceId);
            mEditor.commit();
        }

        return deviceId;
    }

    /**
     * Because contains is checked first, an absent key yields null; the "" default passed to
     * getString is never returned for a missing key.
     */
    public String getSessionToken() {
        String sessionToken = null;
        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN)) {
            sessionToken = mSharedPreferences.getString(PREFERENCE_SESSION_TOKEN, "");
        }

        return sessionToken;
    }

    public String getOauthCode() {
        String oauthCode = null;
        if (mSharedPreferences.contains(PREFERENCE_OAUTH_CODE)) {
            oauthCode = mSharedPreferences.getString(PREFERENCE_OAUTH_CODE, "");
        }

        return oauthCode;
    }

    public String getSessionTokenKey() {
        String sessionTokenKey = null;
        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN_KEY)) {
            sessionTokenKey = mSharedPreferences.getString(PREFERENCE_SESSION_TOKEN_KEY, "");
        }

        return sessionTokenKey;
    }

    public long getTrialExpiryDate() {
        long trialExpiryDate = 0;

        if (mSharedPreferences.contains(PREFERENCE_TRIAL_EXPIRY_DATE)) {
            trialExpiryDate = mSharedPreferences.getLong(PREFERENCE_TRIAL_EXPIRY_DATE, 0);
        }

        return trialExpiryDate;
    }

    /**
     * Passes null as the default, unlike the token getters, but with the contains check both forms
     * give null only for an absent key.
     */
    public String getUserRole() {
        String userRole = null;

        if (mSharedPreferences.contains(PREFERENCE_USER_ROLE)) {
            userRole = mSharedPreferences.getString(PREFERENCE_USER_ROLE, null);
        }

        return userRole;
    }

    public String getOauthUserRole() {
        String userRole = null;

        if (mSharedPreferences.contains(PREFERENCE_OAUTH_USER_ROLE)) {
            userRole = mSharedPreferences.getString(PREFERENCE_OAUTH_USER_ROLE, null);
        }

        return userRole;
    }

    /**
     * Returns 0 both when nothing was saved and when 0 was saved, so callers cannot tell the two
     * apart.
     */
    public int getAdFrequencyCount() {
        int adFrequencyCount = 0;

        if (mSharedPreferences.contains(PREFERENCE_AD_FREQUENCY_COUNT)) {
            adFrequencyCount = mSharedPreferences.getInt(PREFERENCE_AD_FREQUENCY_COUNT, 0);
        }

        return adFrequencyCount;
    }

    public boolean getCancelDownloadingIssue() {
        boolean cancelDownloadingIssue = false;

        if (mSharedPreferences.contains(PREFERENCE_CANCEL_DOWNLOADING_ISSUE)) {
            cancelDownloadingIssue = mSharedPreferences.getBoolean(PREFERENCE_CANCEL_DOWNLOADING_ISSUE, false);
        }

        return cancelDownloadingIssue;
    }

    public boolean getExitLogin() {
        boolean exitLogin = false;

        if (mSharedPreferences.contains(PREFERENCE_EXIT_LOGIN)) {
            exitLogin = mSharedPreferences.getBoolean(PREFERENCE_EXIT_LOGIN, false);
        }

        return exitLogin;
    }

    public boolean getOauthExitLogin() {
        boolean exitLogin = false;

        if (mSharedPreferences.contains(PREFERENCE_OAUTH_EXIT_LOGIN)) {
            exitLogin = mSharedPreferences.getBoolean(PREFERENCE_OAUTH_EXIT_LOGIN, false);
        }

        return exitLogin;
    }

    /**
     * Commits only when the key exists, so removing an absent key writes nothing to disk.
     */
    public void removeSessionToken() {
        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN)) {
            mEditor.remove(PREFERENCE_SESSION_TOKEN);
            mEditor.commit();
        }
    }

    public void removeOauthCode() {
        if (mSharedPreferences.contains(PREFERENCE_OAUTH_CODE)) {
            mEditor.remove(PREFERENCE_OAUTH_CODE);
            mEditor.commit();
        }
    }

    public void removeSessionTokenKey() {
        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN_KEY)) {
            mEditor.remove(PREFERENCE_SESSION_TOKEN_KEY);
            mEditor.commit();
        }
    }

    public void removeTrialExpiryDate() {
        if (mSharedPreferences.contains(PREFERENCE_TRIAL_EXPIRY_DATE)) {
            mEditor.remove(PREFERENCE_TRIAL_EXPIRY_DATE);
            mEditor.commit();
        }
    }

    /**
     * Also called from clear, after the token key and token are removed.
     */
    public void removeUserRole() {
        if (mSharedPreferences.contains(PREFERENCE_USER_ROLE)) {
            mEditor.remove(PREFERENCE_USER_ROLE);
            mEditor.commit();
        }
    }

    /**
     * Returns false when no user role is stored, since getUserRole returns null
     * then; true only for the exact role "user".
     */
    public boolean isNotAlvaVexUser() {
        return "user".equals(getUserRole());
    }

    // MIB count related methods

    public void saveMibCount(int mibCount) {
        mEditor.putInt(PREFERENCE_MIB_COUNT, mibCount);
        mEditor.commit();
    }

    public int getMibCount() {
        int mibCount = 0;

        if (mSharedPreferences.contains(PREFERENCE_MIB_COUNT)) {
            mibCount = mSharedPreferences.getInt(PREFERENCE_MIB_COUNT, 0);
        }

        return mibCount;
    }

    public void removeMibCount() {
        if (mSharedPreferences.contains(PREFERENCE_MIB_COUNT)) {
            mEditor.remove(PREFERENCE_MIB_COUNT);
            mEditor.commit();
        }
    }

    /**
     * Stored with putInt; getVerticalCount reads it with getInt, so this key must always hold an
     * int.
     */
    public void saveVerticalCount(int verticalCount) {
        mEditor.putInt(PREFERENCE_VERTICAL_COUNT, verticalCount);
        mEditor.commit();
    }

    /**
     * The int read here is widened to long on return; for example, a saved 7 comes back as 7L, and
     * a missing key gives 0.
     */
    public long getVerticalCount() {
        long verticalCount = 0;

        if (mSharedPreferences.contains(PREFERENCE_VERTICAL_COUNT)) {
            verticalCount = mSharedPreferences.getInt(PREFERENCE_VERTICAL_COUNT, 0);
        }

        return verticalCount;
    }

    public void removeVerticalCount() {
        if (mSharedPreferences.contains(PREFERENCE_VERTICAL_COUNT)) {
            mEditor.remove(PREFERENCE_VERTICAL_COUNT);
            mEditor.commit();
        }
    }

    public void saveRevokeIssues(final boolean revokeIssues) {
        mEditor.putBoolean(PREFERENCE_REVOKE_ISSUES, revokeIssues);
        mEditor.commit();
    }

    /**
     * Returns false when the flag was never saved.
     */
    public boolean getRevokeIssues() {
        boolean revokeIssues = false;

        if (mSharedPreferences.contains(PREFERENCE_REVOKE_ISSUES)) {
            revokeIssues = mSharedPreferences.getBoolean(PREFERENCE_REVOKE_ISSUES, false);
        }

        return revokeIssues;
    }

    /**
     * A later save replaces the whole set under this key instead of merging new ids into it.
     */
    public void saveIssueIds(Set<String> publicationIds) {
        mEditor.putStringSet(PREFERENCE_ISSUE_IDS, publicationIds);
        mEditor.commit();
    }

    /**
     * Returns null when no set was saved, which differs from an empty set that was saved.
     */
    public Set<String> getIssueIds() {
        Set<String> publicationIds = null;

        if (mSharedPreferences.contains(PREFERENCE_ISSUE_IDS)) {
            publicationIds =  mSharedPreferences.getStringSet(PREFERENCE_ISSUE_IDS, null);
        }

        return publicationIds;
    }

    public void removeIssueIds() {
        if (mSharedPreferences.contains(PREFERENCE_ISSUE_IDS)) {
            mEditor.remove(PREFERENCE_ISSUE_IDS);
            mEditor.commit();
        }
    }

    /**
     * No increment or decrement is offered, so callers read the count, change it and save the new
     * value.
     */
    public void saveMibPushesLeft(int mibPushesLeft) {
        mEditor.putInt(PREFERENCE_MIB_PUSHES_LEFT_COUNT, mibPushesLeft);
        mEditor.commit();
    }

    public int getMibPushesLeft() {
        int mibPushesLeft = 0;

        if (mSharedPreferences.contains(PREFERENCE_MIB_PUSHES_LEFT_COUNT)) {
            mibPushesLeft = mSharedPreferences.getInt(PREFERENCE_MIB_PUSHES_LEFT_COUNT, 0);
        }

        return mibPushesLeft;
    }

    // OAuth

    public void saveOAuthExpiryTime(long oauthExpireTime) {
        mEditor.putLong(PREFERENCE_OAUTH_EXPIRE_TIME, oauthExpireTime);
        mEditor.commit();
    }

    public long getOAuthExpiryTime() {
        long oauthExpiresTime = 0;

        if (mSharedPreferences.contains(PREFERENCE_OAUTH_EXPIRE_TIME)) {
            oauthExpiresTime = mSharedPreferences.getLong(PREFERENCE_OAUTH_EXPIRE_TIME, 0);
        }

        return oauthExpiresTime;
    }

    public void removeOAuthExpiryTime() {
        if (mSharedPreferences.contains(PREFERENCE_OAUTH_EXPIRE_TIME)) {
            mEditor.remove(PREFERENCE_OAUTH_EXPIRE_TIME);
            mEditor.commit();
        }
    }
}
