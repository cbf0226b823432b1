/*
 * Keeps boolean flags and string URLs in one private preferences file through a single static
 * SharedPreferences handle. Every accessor uses that handle directly, so init must run before any
 * read or write. Writes go through apply, which updates the values in memory at once and saves
 * them to disk later.
 */
package com.alvavex.svenbenny.applib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide flags and remembered URLs in one preferences file. init(Context) must run first
 * (the main activity calls it in onCreate).
 */
public class PrefsHelper {

    private static final String PREFS_NAME = "AlvaVexPrefsHelper";

    private static SharedPreferences sPreferences;

    private PrefsHelper() {
    }

    public static void init(Context context) {
        if (sPreferences == null) {
            // The application context is used so the static handle holds no activity; later init
            // calls keep the first handle.
            sPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    public static boolean read(String key, boolean defValue) {
        return sPreferences.getBoolean(key, defValue);
    }

    public static void write(String key, boolean value) {
        sPreferences.edit().putBoolean(key, value).apply();
    }

    public static String readUrl(String key, String defValue) {
        return sPreferences.getString(key, defValue);
    }

    /**
     * Stores the url under key; null removes it.
     */
    public static void writeUrl(String key, String value) {
        if (value == null) {
            sPreferences.edit().remove(key).apply();
        } else {
            sPreferences.edit().putString(key, value).apply();
        }
    }
}
