/*
 * Stores reviewer flags and counters in the private "ReviewerPreferences" SharedPreferences file
 * through static methods that share one SharedPreferences, one Editor and one LoginPreferences.
 * getInstance(Context) must run first, because those static fields stay null until it does and
 * every other method dereferences them. Each save or remove method writes one key and commits it;
 * boolean and int getters default to false and 0. Vertical positions are collected in an in-memory
 * set and stored as a string set, capped by the vertical count from LoginPreferences.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public class ReviewerPreferences {

    public static ReviewerPreferences instance;
    public static SharedPreferences mSharedPreferences;
    public static SharedPreferences.Editor mPrefsEditor;
    public static LoginPreferences mLoginPreferences;

    public final static String PREFERENCE_FILE = "ReviewerPreferences";
    public static final String MIB_PUSH_ALLOWED_STATE = "mib_push_allowed_state";
    public static final String MIB_IMPORT_ENABLE = "mib_import_enable";
    public static final String MIB_IMPORT_URL_STATE = "mib_import_url_state";
    public static final String LOGIN_SKIP_STATE = "login_skip_state";
    public static final String PUSH_STATE = "push_state";
    public static final String PUSH_STATE_LOGOUT = "push_state_logout";
    public static final String LOGIN_ALERT = "show_login_alert";
    public static final String IMPORT_STATE_LOGIN = "import_state_login";
    public static final String TRIAL_PERIOD_EXPIRED = "trial_period_expired";
    public static final String VERTICAL_POSITION = "vertical_position";
    /**
     * Shared by every call to saveVerticalIds; it starts empty and is not filled from the stored
     * set.
     */
    public static HashSet<String> verticalPositions ;

    {
        // An instance initializer, so it runs on construction; getInstance constructs only while
        // instance is null.
        verticalPositions = new HashSet<>();
    }

    public static ReviewerPreferences getInstance(Context context) {
        // The Context argument is used only on the first call.
        if (instance == null) {
            instance = new ReviewerPreferences();
            mSharedPreferences = context.getSharedPreferences(
                    PREFERENCE_FILE, Context.MODE_PRIVATE);
            mPrefsEditor = mSharedPreferences.edit();
            mLoginPreferences = new LoginPreferences(context);
        }
        return instance;
    }


    public static void saveMibPushAllowedState(boolean value) {
        mPrefsEditor.putBoolean(MIB_PUSH_ALLOWED_STATE, value);
        // commit writes synchronously and its boolean result is ignored here, as in every writer
        // below.
        mPrefsEditor.commit();
    }

    public static void clearAll() {
        // Removes every key in this preferences file, the vertical positions included, but leaves
        // the in-memory verticalPositions set unchanged.
        mPrefsEditor.clear();
        mPrefsEditor.commit();
    }

    public static void saveMibImportEnable(boolean value) {
        mPrefsEditor.putBoolean(MIB_IMPORT_ENABLE, value);
        mPrefsEditor.commit();
    }

    public static void saveMibImportUrlState(boolean value) {
        mPrefsEditor.putBoolean(MIB_IMPORT_URL_STATE, value);
        mPrefsEditor.commit();
    }

    public static void saveLoginSkipState(boolean value) {
        mPrefsEditor.putBoolean(LOGIN_SKIP_STATE, value);
        mPrefsEditor.commit();
    }

    public static boolean getMibPushAllowedState() {

        return mSharedPreferences.getBoolean(MIB_PUSH_ALLOWED_STATE, false);
    }

    public static boolean getMibImportEnable() {
        return mSharedPreferences.getBoolean(MIB_IMPORT_ENABLE, false);
    }

    public static boolean getMibImportUrlState() {
        return mSharedPreferences.getBoolean(MIB_IMPORT_URL_STATE, false);
    }

    public static boolean getLoginSkipState() {
        return mSharedPreferences.getBoolean(LOGIN_SKIP_STATE, false);
    }

    public static void savePushState(int value) {
        mPrefsEditor.putInt(PUSH_STATE, value);
        mPrefsEditor.commit();
    }

    public static int getPushState() {
        return mSharedPreferences.getInt(PUSH_STATE, 0);
    }

    public static void savePushStateLogOut(boolean value) {
        mPrefsEditor.putBoolean(PUSH_STATE_LOGOUT, value);
        mPrefsEditor.commit();
    }

    public static boolean getPushStateLogOut() {
        return mSharedPreferences.getBoolean(PUSH_STATE_LOGOUT, false);
    }

    public static void saveImportStateLogin(int value) {
        mPrefsEditor.putInt(IMPORT_STATE_LOGIN, value);
        mPrefsEditor.commit();
    }

    public static int getImportStateLogin() {
        return mSharedPreferences.getInt(IMPORT_STATE_LOGIN, 0);
    }

    public static void saveTrialPeriodExpired(boolean value){
        mPrefsEditor.putBoolean(TRIAL_PERIOD_EXPIRED , value);
        mPrefsEditor.commit();
    }

    public static void saveVerticalIds(String verticalId) {

        // Adds only while the set is below the LoginPreferences vertical count; e.g. with a count
        // of 3, a fourth distinct id is dropped. A duplicate id does not grow the set, yet the set
        // is still written and committed.
        if(verticalPositions.size() < mLoginPreferences.getVerticalCount()) {
            verticalPositions.add(verticalId);
            mPrefsEditor.putStringSet(VERTICAL_POSITION, verticalPositions);
            mPrefsEditor.commit();
        }
    }

    public static boolean isTrialPeriodExpired(){
        return mSharedPreferences.getBoolean(TRIAL_PERIOD_EXPIRED, false);
    }



    public static HashSet<String> getVerticalPositions(){
        // Returns the stored set, or a new empty set when the key is absent.
        return (HashSet<String>) mSharedPreferences.getStringSet(VERTICAL_POSITION, new HashSet<String>());
    }

    public static void removeLoginSkipState() {
        mPrefsEditor.remove(LOGIN_SKIP_STATE);
        mPrefsEditor.commit();
    }

    public static void removePushState() {
        mPrefsEditor.remove(PUSH_STATE);
        mPrefsEditor.commit();
    }

    public static void removePushStateLogOut() {
        mPrefsEditor.remove(PUSH_STATE_LOGOUT);
        mPrefsEditor.commit();
    }

    public static void removeImportStateLogin() {
        mPrefsEditor.remove(IMPORT_STATE_LOGIN);
        mPrefsEditor.commit();
    }

    public static void saveShowLoginAlert(boolean show) {
        mPrefsEditor.putBoolean(LOGIN_ALERT, show);
        mPrefsEditor.commit();
    }

    public static boolean getShowLoginAlert() {
        if (mSharedPreferences.getBoolean(LOGIN_ALERT, false)) {
            return true;
        } else
            return false;
    }

    public static void removeMibImportEnable() {
        mPrefsEditor.remove(MIB_IMPORT_ENABLE);
        mPrefsEditor.commit();
    }

    public static void removeMibImportUrlState() {
        mPrefsEditor.remove(MIB_IMPORT_URL_STATE);
        mPrefsEditor.commit();
    }

    public static void removeShowLoginAlert() {
        mPrefsEditor.remove(LOGIN_ALERT);
        mPrefsEditor.commit();
    }

    public static void removeVerticalPositions(){
        // Removes only the stored set; verticalPositions in memory keeps its ids, so the next
        // accepted save writes them back.
        mPrefsEditor.remove(VERTICAL_POSITION);
        mPrefsEditor.commit();
    }
}
