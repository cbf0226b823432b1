/*
 * Keeps the login values and the store's language filter in one private preferences file, reached
 * through a single process-wide instance. Every save uses apply, so reads through this instance
 * see the change at once while the disk write happens in the background. The getters rebuild Auth
 * and OAuth from their keys on each call and hand out copies of the stored string sets.
 */
package com.alvavex.fulfillmentkit.apicontrol.preferences

import android.content.Context
import android.content.SharedPreferences

import com.alvavex.fulfillmentkit.apicontrol.model.Auth
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth

import java.util.HashSet

/**
 * Preferences of the API control: the Google API access token (Auth), the OAuth session of the
 * brand login, and the language filter of the store (the chosen language title, the ids of the
 * issues in that language, whether that language has no issues, and the known language names).
 */
class SharedPrefManager private constructor(context: Context) {

    /**
     * applicationContext is used so the singleton never holds on to an Activity that was passed to
     * getInstance.
     */
    private val mPreferences: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /* Google API access token */

    fun saveAuth(auth: Auth) {
        // Both keys go into one editor, so they are committed together.
        mPreferences.edit()
                .putString(KEY_AUTH_ACCESS_TOKEN, auth.access_token)
                .putLong(KEY_AUTH_EXPIRES_IN, auth.expires_in)
                .apply()
    }

    /**
     * The object is built fresh on each read. Before any save, the token is null and expires_in is
     * 0.
     */
    val auth: Auth
        get() = Auth(mPreferences.getString(KEY_AUTH_ACCESS_TOKEN, null),
                mPreferences.getLong(KEY_AUTH_EXPIRES_IN, 0L))

    /* OAuth session of the brand login */

    fun saveOAuth(oAuth: OAuth) {
        mPreferences.edit()
                .putString(KEY_OAUTH_ACCESS_TOKEN, oAuth.access_token)
                .putLong(KEY_OAUTH_EXPIRES_IN, oAuth.expires_in)
                .putString(KEY_OAUTH_REFRESH_TOKEN, oAuth.refresh_token)
                .putString(KEY_OAUTH_CONSULTANT_KEY, oAuth.authorized_consultant_key)
                .putString(KEY_OAUTH_MAC_KEY, oAuth.mac_key)
                .putString(KEY_OAUTH_SCOPE, oAuth.scope)
                .apply()
    }

    /**
     * Each field falls back to null, or to 0 for the expiry, so a cleared session reads as an
     * OAuth full of nulls rather than as null.
     */
    val oAuth: OAuth
        get() = OAuth(mPreferences.getString(KEY_OAUTH_ACCESS_TOKEN, null),
                mPreferences.getLong(KEY_OAUTH_EXPIRES_IN, 0L),
                mPreferences.getString(KEY_OAUTH_REFRESH_TOKEN, null),
                mPreferences.getString(KEY_OAUTH_CONSULTANT_KEY, null),
                mPreferences.getString(KEY_OAUTH_MAC_KEY, null),
                mPreferences.getString(KEY_OAUTH_SCOPE, null))

    /**
     * Removes only the OAuth keys; the API token and the language filter stay.
     */
    fun clearOAuth() {
        mPreferences.edit()
                .remove(KEY_OAUTH_ACCESS_TOKEN)
                .remove(KEY_OAUTH_EXPIRES_IN)
                .remove(KEY_OAUTH_REFRESH_TOKEN)
                .remove(KEY_OAUTH_CONSULTANT_KEY)
                .remove(KEY_OAUTH_MAC_KEY)
                .remove(KEY_OAUTH_SCOPE)
                .apply()
    }

    /* Language filter */

    /**
     * Ids (as strings) of the issues of the chosen language, or null when none are stored.
     */
    val issueIds: Set<String>?
        get() = mPreferences.getStringSet(KEY_LANGUAGE_ISSUES, null)?.let { HashSet(it) }

    /** Function forms of issueIds and isLanguageEmpty used by callers. */
    @JvmName("issueIdsOrNull")
    fun getIssueIds(): Set<String>? = issueIds

    fun saveLanguageIssues(issueIds: Set<String>) {
        // The set is stored as a copy, so later changes to the caller's set do not alter what is
        // saved. The getter copies on the way out because the set from getStringSet must not be
        // modified.
        mPreferences.edit().putStringSet(KEY_LANGUAGE_ISSUES, HashSet(issueIds)).apply()
    }

    fun clearLanguageIssues() {
        mPreferences.edit().remove(KEY_LANGUAGE_ISSUES).apply()
    }

    /**
     * True when the chosen language has no issues, so the filtered store shows none.
     */
    val isLanguageEmpty: Boolean
        get() = mPreferences.getBoolean(KEY_LANGUAGE_EMPTY, false)

    @JvmName("languageEmpty")
    fun isLanguageEmpty(): Boolean = isLanguageEmpty

    /**
     * The getter falls back to false, so saving false and never saving read the same.
     */
    fun saveLanguageEmpty(empty: Boolean) {
        mPreferences.edit().putBoolean(KEY_LANGUAGE_EMPTY, empty).apply()
    }

    val languageTitle: String?
        get() = mPreferences.getString(KEY_LANGUAGE_TITLE, null)

    /**
     * putString with null removes the key, so the getter then returns null.
     */
    fun saveLanguageTitle(title: String?) {
        mPreferences.edit().putString(KEY_LANGUAGE_TITLE, title).apply()
    }

    val languageList: Set<String>?
        get() = mPreferences.getStringSet(KEY_LANGUAGE_LIST, null)?.let { HashSet(it) }

    /**
     * The set is copied for the same reason as in saveLanguageIssues.
     */
    fun saveLanguageList(languages: Set<String>) {
        mPreferences.edit().putStringSet(KEY_LANGUAGE_LIST, HashSet(languages)).apply()
    }

    /**
     * Clears only the language names; the title, the issue ids and the empty flag are kept.
     */
    fun clearLanguageList() {
        mPreferences.edit().remove(KEY_LANGUAGE_LIST).apply()
    }

    companion object {

        private const val PREFS_NAME = "fulfillmentkit_api_prefs"

        private const val KEY_AUTH_ACCESS_TOKEN = "auth_access_token"
        private const val KEY_AUTH_EXPIRES_IN = "auth_expires_in"

        private const val KEY_OAUTH_ACCESS_TOKEN = "oauth_access_token"
        private const val KEY_OAUTH_EXPIRES_IN = "oauth_expires_in"
        private const val KEY_OAUTH_REFRESH_TOKEN = "oauth_refresh_token"
        private const val KEY_OAUTH_CONSULTANT_KEY = "oauth_authorized_consultant_key"
        private const val KEY_OAUTH_MAC_KEY = "oauth_mac_key"
        private const val KEY_OAUTH_SCOPE = "oauth_scope"

        private const val KEY_LANGUAGE_ISSUES = "language_issue_ids"
        private const val KEY_LANGUAGE_EMPTY = "language_empty"
        private const val KEY_LANGUAGE_TITLE = "language_title"
        private const val KEY_LANGUAGE_LIST = "language_list"

        /**
         * Set by the first getInstance call. Later calls ignore the context they pass.
         */
        private var sInstance: SharedPrefManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SharedPrefManager {
            if (sInstance == null) {
                sInstance = SharedPrefManager(context)
            }
            return sInstance!!
        }
    }
}
