/*
 * Saves and reads one integer process id in a private SharedPreferences file named after this
 * class. The file and its editor are opened once in init, and both stay null when the context is
 * null.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.SharedPreferences

class AlvaVexPreferenceManager(private var mContext: Context?) {
    private var mSharedPreferences: SharedPreferences? = null
    private var mEditor: SharedPreferences.Editor? = null

    val processId: Int?
        get() = if (mSharedPreferences!!.contains(PREFS_PROCESS_ID)) {
            // Gives 0 when no id was ever saved. If the context was null at construction, the !!
            // above throws.
            mSharedPreferences?.getInt(PREFS_PROCESS_ID, 0)
        } else 0

    init {
        if (mContext != null) {
            mSharedPreferences = mContext!!.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        }
        if (mSharedPreferences != null) {
            mEditor = mSharedPreferences!!.edit()
        }
    }

    fun saveProcessId(processId: Int?) {
        if (mEditor != null) {
            mEditor!!.putInt(PREFS_PROCESS_ID, processId!!)
        }
        if (mEditor != null) {
            // commit writes synchronously, so the value is stored before this returns.
            mEditor!!.commit()
        }
    }

    companion object {
        private val PREFS_FILE = AlvaVexPreferenceManager::class.java.simpleName
        private const val PREFS_PROCESS_ID = "process_id"
    }

}
