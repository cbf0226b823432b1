/*
 * Keeps a logout-enabled flag and an int logout type in their own private preferences file,
 * separate from the login file, so clearing login values leaves these untouched. Each save commits
 * at once through the Editor made in the constructor.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LogoutPreferences {

    public static final String PREFERENCE_LOGOUT = "logoutPreferences";

    public static final String PREFERENCE_LOGOUT_ENABLED = "logoutEnabled";
    public static final String PREFERENCE_LOGOUT_TYPE = "logoutType";

    public SharedPreferences mSharedPreferences;
    public SharedPreferences.Editor mEditor;

    public Context mContext;

    public LogoutPreferences(final Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_LOGOUT, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        mContext = context;
    }

    public void saveLogoutEnabled(final boolean enabled) {
        mEditor.putBoolean(PREFERENCE_LOGOUT_ENABLED, enabled);
        mEditor.commit();
    }

    /**
     * Returns false when the flag was never saved.
     */
    public boolean getLogoutEnabled() {
        boolean enabled = false;

        if (mSharedPreferences.contains(PREFERENCE_LOGOUT_ENABLED)) {
            enabled = mSharedPreferences.getBoolean(PREFERENCE_LOGOUT_ENABLED, false);
        }

        return enabled;
    }

    public void saveLogoutType(final int logoutType) {
        mEditor.putInt(PREFERENCE_LOGOUT_TYPE, logoutType);
        mEditor.commit();
    }

    /**
     * Returns 0 when nothing was saved, the same value as a saved type 0.
     */
    public int getLogoutType() {
        int logoutType = 0;

        if (mSharedPreferences.contains(PREFERENCE_LOGOUT_TYPE)) {
            logoutType = mSharedPreferences.getInt(PREFERENCE_LOGOUT_TYPE, 0);
        }

        return logoutType;
    }
}
