package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.SharedPreferences

object CampaignMeasurementPreferences {

    /**
     * The simple class name is the preference file name, so renaming the object makes previously
     * stored values unreachable.
     */
    val PREFERENCE_FILE = CampaignMeasurementPreferences::class.java.getSimpleName()
    private var mPrefsEditor: SharedPreferences.Editor? = null
    private var mSharedPreferences: SharedPreferences? = null

    val REFERRER_NAME = "referrer_name"

    /**
     * Initializes the SharedPreferences object and its editor on first use
     *
     * @param context
     */
    fun init(context: Context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(PREFERENCE_FILE,
                    Context.MODE_PRIVATE)
            // The editor is created once and reused by every save, remove and clear, so each
            // commit also writes any edit still pending on it.
            mPrefsEditor = mSharedPreferences!!.edit()
        }
    }

    /**
     * custom get method of [REFERRER_NAME]. Default value is an empty string.
     *
     * @return the stored referrer or an empty string
     */

    fun getReferrer(): String? {
        // Throws if init has not been called first. Returns an empty string, not null, when
        // nothing is stored.
        return mSharedPreferences!!.getString(REFERRER_NAME, "")
    }

    /**
     * custom remove method of [REFERRER_NAME].
     */

    fun removeReferrer() {
        mPrefsEditor!!.remove(REFERRER_NAME)
        //noinspection CommitPrefEdits
        mPrefsEditor!!.commit()
    }

    /**
     * custom Set method of [REFERRER_NAME]. Saves the referrer name for future use.
     *
     * @param referrer [REFERRER_NAME] use for CampaignMeasurement
     */

    fun saveReferrer(referrer: String) {
        mPrefsEditor!!.putString(REFERRER_NAME, referrer)
        //noinspection CommitPrefEdits
        mPrefsEditor!!.commit()
    }

    /**
     * Removing all the value related to [mSharedPreferences]
     */

    fun clearAll() {
        // Clears every key in this file, not only the referrer. The commit writes synchronously on
        // the calling thread.
        mPrefsEditor!!.clear()
        //noinspection CommitPrefEdits
        mPrefsEditor!!.commit()
    }

}
