/*
 * Keeps the list of activities that resolve a share intent and re-sorts it by a use count per
 * activity, stored in SharedPreferences under the history file name. setIntent queries the
 * PackageManager, chooseActivity copies the intent onto the chosen component and bumps its count,
 * and the view reads the order back through activityCount, getActivity and defaultActivity. Every
 * access to the list locks on mActivities, which also guards mIntent in setIntent and
 * chooseActivity.
 */
package com.alvavex.svenbenny.applib.hacks

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo

/**
 * Data model behind AlvaVexShareActionProvider: the activities that can handle the share
 * intent, ordered by how often each was chosen from this history (most used first).
 * One model exists per history file name, shared through [get].
 */
class AlvaVexActivityChooserModel private constructor(
    private val mContext: Context,
    val mHistoryFileName: String
) {

    /**
     * Called when an activity is chosen. Returning true means the listener handled the launch
     * itself, so chooseActivity returns null.
     */
    interface OnChooseActivityListener {
        fun onChooseActivity(host: AlvaVexActivityChooserModel, intent: Intent): Boolean
    }

    private var mIntent: Intent? = null
    private val mActivities = ArrayList<ResolveInfo>()
    private var mActivityChooserModelPolicy: OnChooseActivityListener? = null

    val activityCount: Int
        get() = synchronized(mActivities) { mActivities.size }

    fun setIntent(intent: Intent) {
        synchronized(mActivities) {
            // Compared by identity: the same instance is not queried again, while an equal but new
            // Intent reloads the list.
            if (mIntent === intent) {
                return
            }
            mIntent = intent
            loadActivities()
        }
    }

    fun getIntent(): Intent? = mIntent

    /**
     * Throws for an index outside 0 until activityCount; chooseActivity returns null in that case
     * instead.
     */
    fun getActivity(index: Int): ResolveInfo = synchronized(mActivities) { mActivities[index] }

    fun getActivityIndex(activity: ResolveInfo): Int = synchronized(mActivities) { mActivities.indexOf(activity) }

    val defaultActivity: ResolveInfo?
        get() = synchronized(mActivities) { mActivities.firstOrNull() }

    fun setOnChooseActivityListener(listener: OnChooseActivityListener) {
        mActivityChooserModelPolicy = listener
    }

    /**
     * Builds the intent that launches the activity at [index] and records the choice. Returns
     * null when there is no intent or the listener handled the launch.
     */
    fun chooseActivity(index: Int): Intent? {
        val chosen: ResolveInfo
        val intent: Intent
        synchronized(mActivities) {
            val baseIntent = mIntent ?: return null
            if (index < 0 || index >= mActivities.size) {
                return null
            }
            chosen = mActivities[index]
            // The stored intent is copied, so setting the component never changes the base intent
            // used for later choices.
            intent = Intent(baseIntent)
            intent.component = ComponentName(chosen.activityInfo.packageName, chosen.activityInfo.name)
        }
        val policy = mActivityChooserModelPolicy
        // The listener gets a copy of its own, so its changes do not reach the returned intent;
        // when it returns true, no history is recorded.
        if (policy != null && policy.onChooseActivity(this, Intent(intent))) {
            return null
        }
        addHistory(chosen)
        return intent
    }

    private fun addHistory(chosen: ResolveInfo) {
        val key = chosen.activityInfo.packageName + "/" + chosen.activityInfo.name
        val prefs = mContext.getSharedPreferences(mHistoryFileName, Context.MODE_PRIVATE)
        // SharedPreferences.apply updates the in-memory values at once, so the sort that follows
        // already sees the new count.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
        synchronized(mActivities) {
            sortActivities()
        }
    }

    private fun loadActivities() {
        mActivities.clear()
        val intent = mIntent ?: return
        // Flags 0 returns every matching activity in the package manager's order, which the sort
        // then keeps for ties.
        mActivities.addAll(mContext.packageManager.queryIntentActivities(intent, 0))
        sortActivities()
    }

    private fun sortActivities() {
        val prefs = mContext.getSharedPreferences(mHistoryFileName, Context.MODE_PRIVATE)
        // Stable sort: equally used activities keep the package manager's order.
        val sorted = mActivities.sortedByDescending {
            prefs.getInt(it.activityInfo.packageName + "/" + it.activityInfo.name, 0)
        }
        mActivities.clear()
        mActivities.addAll(sorted)
    }

    companion object {
        private val sDataModelRegistry = HashMap<String, AlvaVexActivityChooserModel>()

        @JvmStatic
        fun get(context: Context, historyFileName: String): AlvaVexActivityChooserModel {
            synchronized(sDataModelRegistry) {
                var dataModel = sDataModelRegistry[historyFileName]
                if (dataModel == null) {
                    // The application context is kept when there is one, so a cached model holds
                    // no activity.
                    dataModel = AlvaVexActivityChooserModel(context.applicationContext ?: context, historyFileName)
                    sDataModelRegistry[historyFileName] = dataModel
                }
                return dataModel
            }
        }
    }
}
