package com.alvavex.fulfillmentkit.apicontrol.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvavex.fulfillmentkit.apicontrol.model.Auth;
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth;

import java.util.HashSet;
import java.util.Set;

/**
 * Preferences of the API control: the Google API access token (Auth), the OAuth session of the
 * brand login, and the language filter of the store (the chosen language title, the ids of the
 * issues in that language, whether that language has no issues, and the known language names).
 */
public class SharedPrefManager {

    private static final String PREFS_NAME = "fulfillmentkit_api_prefs";

    private static final String KEY_AUTH_ACCESS_TOKEN = "auth_access_token";
    private static final String KEY_AUTH_EXPIRES_IN = "auth_expires_in";

    private static final String KEY_OAUTH_ACCESS_TOKEN = "oauth_access_token";
    private static final String KEY_OAUTH_EXPIRES_IN = "oauth_expires_in";
    private static final String KEY_OAUTH_REFRESH_TOKEN = "oauth_refresh_token";
    private static final String KEY_OAUTH_CONSULTANT_KEY = "oauth_authorized_consultant_key";
    private static final String KEY_OAUTH_MAC_KEY = "oauth_mac_key";
    private static final String KEY_OAUTH_SCOPE = "oauth_scope";

    private static final String KEY_LANGUAGE_ISSUES = "language_issue_ids";
    private static final String KEY_LANGUAGE_EMPTY = "language_empty";
    private static final String KEY_LANGUAGE_TITLE = "language_title";
    private static final String KEY_LANGUAGE_LIST = "language_list";

    private static SharedPrefManager sInstance;

    private final SharedPreferences mPreferences;

    private SharedPrefManager(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPrefManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SharedPrefManager(context);
        }
        return sInstance;
    }

    /* Google API access token */

    public void saveAuth(Auth auth) {
        mPreferences.edit()
                .putString(KEY_AUTH_ACCESS_TOKEN, auth.getAccess_token())
                .putLong(KEY_AUTH_EXPIRES_IN, auth.getExpires_in())
                .apply();
    }

    public Auth getAuth() {
        return new Auth(mPreferences.getString(KEY_AUTH_ACCESS_TOKEN, null),
                mPreferences.getLong(KEY_AUTH_EXPIRES_IN, 0L));
    }

    /* OAuth session of the brand login */

    public void saveOAuth(OAuth oAuth) {
        mPreferences.edit()
                .putString(KEY_OAUTH_ACCESS_TOKEN, oAuth.getAccess_token())
                .putLong(KEY_OAUTH_EXPIRES_IN, oAuth.getExpires_in())
                .putString(KEY_OAUTH_REFRESH_TOKEN, oAuth.getRefresh_token())
                .putString(KEY_OAUTH_CONSULTANT_KEY, oAuth.getAuthorized_consultant_key())
                .putString(KEY_OAUTH_MAC_KEY, oAuth.getMac_key())
                .putString(KEY_OAUTH_SCOPE, oAuth.getScope())
                .apply();
    }

    public OAuth getOAuth() {
        return new OAuth(mPreferences.getString(KEY_OAUTH_ACCESS_TOKEN, null),
                mPreferences.getLong(KEY_OAUTH_EXPIRES_IN, 0L),
                mPreferences.getString(KEY_OAUTH_REFRESH_TOKEN, null),
                mPreferences.getString(KEY_OAUTH_CONSULTANT_KEY, null),
                mPreferences.getString(KEY_OAUTH_MAC_KEY, null),
                mPreferences.getString(KEY_OAUTH_SCOPE, null));
    }

    public void clearOAuth() {
        mPreferences.edit()
                .remove(KEY_OAUTH_ACCESS_TOKEN)
                .remove(KEY_OAUTH_EXPIRES_IN)
                .remove(KEY_OAUTH_REFRESH_TOKEN)
                .remove(KEY_OAUTH_CONSULTANT_KEY)
                .remove(KEY_OAUTH_MAC_KEY)
                .remove(KEY_OAUTH_SCOPE)
                .apply();
    }

    /* Language filter */

    /**
     * Ids (as strings) of the issues of the chosen language, or null when none are stored.
     */
    public Set<String> getIssueIds() {
        Set<String> ids = mPreferences.getStringSet(KEY_LANGUAGE_ISSUES, null);
        return ids == null ? null : new HashSet<>(ids);
    }

    public void saveLanguageIssues(Set<String> issueIds) {
        mPreferences.edit().putStringSet(KEY_LANGUAGE_ISSUES, new HashSet<>(issueIds)).apply();
    }

    public void clearLanguageIssues() {
        mPreferences.edit().remove(KEY_LANGUAGE_ISSUES).apply();
    }

    /**
     * True when the chosen language has no issues, so the filtered store shows none.
     */
    public boolean isLanguageEmpty() {
        return mPreferences.getBoolean(KEY_LANGUAGE_EMPTY, false);
    }

    public void saveLanguageEmpty(boolean empty) {
        mPreferences.edit().putBoolean(KEY_LANGUAGE_EMPTY, empty).apply();
    }

    public String getLanguageTitle() {
        return mPreferences.getString(KEY_LANGUAGE_TITLE, null);
    }

    public void saveLanguageTitle(String title) {
        mPreferences.edit().putString(KEY_LANGUAGE_TITLE, title).apply();
    }

    public Set<String> getLanguageList() {
        Set<String> names = mPreferences.getStringSet(KEY_LANGUAGE_LIST, null);
        return names == null ? null : new HashSet<>(names);
    }

    public void saveLanguageList(Set<String> languages) {
        mPreferences.edit().putStringSet(KEY_LANGUAGE_LIST, new HashSet<>(languages)).apply();
    }

    public void clearLanguageList() {
        mPreferences.edit().remove(KEY_LANGUAGE_LIST).apply();
    }
}
