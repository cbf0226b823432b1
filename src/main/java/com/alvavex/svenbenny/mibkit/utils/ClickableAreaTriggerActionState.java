/*
 * Stores a clickable-area trigger action's name string, value string and read int in a private
 * preferences file named after this class, through static methods only. init must run before any
 * other method, because until then the preferences and editor fields are null; later init calls
 * keep the file opened first. Each save or remove commits at once, so every change is written
 * synchronously and on its own.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ClickableAreaTriggerActionState {
    public static final String CLICKABLE_AREA_TRIGGER_ACTION_NAME = "clickable_area_trigger_action_name";
    public static final String CLICKABLE_AREA_TRIGGER_ACTION_VALUE = "clickable_area_trigger_action_value";
    public static final String CLICKABLE_AREA_TRIGGER_ACTION_READ = "clickable_area_trigger_action_read";
 
    public static final String PREFERENCE_FILE = ClickableAreaTriggerActionState.class.getSimpleName();
    /**
     * Set only by init and shared by every static method; the editor below is reused for all
     * writes.
     */
    public static SharedPreferences mSharedPreferences;
    public static SharedPreferences.Editor mPrefsEditor;

    public static void init(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
            mPrefsEditor = mSharedPreferences.edit();
        }
    }

    public static void saveName(String name) {
    	mPrefsEditor.putString(CLICKABLE_AREA_TRIGGER_ACTION_NAME, name);
    	mPrefsEditor.commit();
    }
    public static void saveValue(String value) {
    	mPrefsEditor.putString(CLICKABLE_AREA_TRIGGER_ACTION_VALUE, value);
    	mPrefsEditor.commit();
    }
    public static void saveReadValue(int readValue) {
    	mPrefsEditor.putInt(CLICKABLE_AREA_TRIGGER_ACTION_READ, readValue);
    	mPrefsEditor.commit();
    }
    
    public static void removeName() {
        mPrefsEditor.remove(CLICKABLE_AREA_TRIGGER_ACTION_NAME);
        mPrefsEditor.commit();
    }
    public static void removeValue() {
        mPrefsEditor.remove(CLICKABLE_AREA_TRIGGER_ACTION_VALUE);
        mPrefsEditor.commit();
    }
    public static void removeReadValue() {
        mPrefsEditor.remove(CLICKABLE_AREA_TRIGGER_ACTION_READ);
        mPrefsEditor.commit();
    }

    public static String getName() {
        // Returns an empty string when no name was saved, after removeName, or after clearAll.
        return mSharedPreferences.getString(CLICKABLE_AREA_TRIGGER_ACTION_NAME, "");
    }
    public static String getValue() {
        return mSharedPreferences.getString(CLICKABLE_AREA_TRIGGER_ACTION_VALUE, "");
    }
    public static int getReadValue() {
        // Defaults to 0 when no read value is stored.
        return mSharedPreferences.getInt(CLICKABLE_AREA_TRIGGER_ACTION_READ, 0);
    }
    
    public static void clearAll() {
        // Removes every key in this class's preferences file, all three values included, in one
        // commit.
        mPrefsEditor.clear();
        mPrefsEditor.commit();
    }
}
