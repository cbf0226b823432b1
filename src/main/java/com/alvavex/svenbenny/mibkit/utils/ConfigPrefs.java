/*
 * Stores two display flags and two strings in the preferences file named after the app's package.
 * getInstance must be called first: it opens that file once, keeps the preferences and editor in
 * static fields, and always returns the same ConfigPrefs object, whose instance methods read and
 * write those static fields. Later calls ignore their context.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPrefs {

    public static final String PLAY_BACKGROUND_VIDEO = "play_background_video";
    public static final String HIGHLIGHT_SEARCH_BLOCK = "highlight_search_block";
    public static final String MIB_SEARCH_PLACEHOLDER = "mib_search_placeholder";
    public static final String MIB_SEARCH_MESSAGE = "mib_search_message";

    public static final ConfigPrefs sharePref = new ConfigPrefs();

    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;

    public static ConfigPrefs getInstance(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
        }
        return sharePref;
    }

    public void save(boolean playBackgroundVideo, boolean highlightSearchBlock, String mibSearchPlaceText, String mibSearchMessageText) {
        editor.putBoolean(PLAY_BACKGROUND_VIDEO, playBackgroundVideo);
        editor.putBoolean(HIGHLIGHT_SEARCH_BLOCK, highlightSearchBlock);
        editor.putString(MIB_SEARCH_PLACEHOLDER, mibSearchPlaceText);
        editor.putString(MIB_SEARCH_MESSAGE, mibSearchMessageText);
        // All four values are written in one synchronous commit.
        editor.commit();
    }

    public void clearAll() {
        // Wipes every key in the package-named file, not only the four that save writes.
        editor.clear();
        editor.commit();
    }

    public boolean isPlayBackgroundVideoEnabled() {
        // Both flags read false, and both strings empty, until save has run.
        return sharedPreferences.getBoolean(PLAY_BACKGROUND_VIDEO, false);
    }

    public boolean isHighlightSearchBlockEnabled() {
        return sharedPreferences.getBoolean(HIGHLIGHT_SEARCH_BLOCK, false);
    }

    public String mibSearchMessageText() {
        return sharedPreferences.getString(MIB_SEARCH_MESSAGE, "");
    }

    public String mibSearchPlaceholderText() {
        return sharedPreferences.getString(MIB_SEARCH_PLACEHOLDER, "");
    }
}
