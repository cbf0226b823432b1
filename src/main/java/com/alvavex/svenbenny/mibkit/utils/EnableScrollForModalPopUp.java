package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static store for one boolean, kept in a private preferences file named after this class.
 * init must run before the other methods.
 */
public class EnableScrollForModalPopUp {
	public static final String ENABLE_SCROLL = "enable_scroll";
	public static final String PREFERENCE_FILE = EnableScrollForModalPopUp.class.getSimpleName();
    public static SharedPreferences mSharedPreferences;
    public static SharedPreferences.Editor mPrefsEditor;
 
    public static void init(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
            mPrefsEditor = mSharedPreferences.edit();
        }
    }

    /**
     * False when never set or after removeScrollEnable.
     */
    public static boolean getScrollEnable() {
        return mSharedPreferences.getBoolean(ENABLE_SCROLL, false);
    }
    public static void setScrollEnable(boolean enable_scroll) {
    	mPrefsEditor.putBoolean(ENABLE_SCROLL, enable_scroll);
    	mPrefsEditor.commit();
    }
    
    public static void removeScrollEnable() {
        mPrefsEditor.remove(ENABLE_SCROLL);
        mPrefsEditor.commit();
    }
    
    public static void clearAll() {
        mPrefsEditor.clear();
        mPrefsEditor.commit();
    }
}
