/*
 * Runs a one-time data migration when the app starts on a build newer than the one last recorded.
 * update reads the stored version string from private preferences and parses it into a Version.
 * Only if that version is below 5.4.0 does it run ProgressiveMigrator on the my_issues folder
 * under the app's external downloads directory. It then records 8.3.8, so every later launch
 * returns at once.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.os.Environment
import java.io.File

object SvenbennyUpdater {
    /**
     * Threshold version: recorded versions strictly below 5.4.0 get the migration.
     */
    private val PROGRESSIVE_RELEASE = Version(5, 4, 0)
    private const val PREFS_FILE = "svenbenny_update_prefs"
    private const val VERSION_KEY = "svenbenny_version"

    internal fun update(context: Context) {

        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        var currentVersion: String? = prefs.getString(VERSION_KEY, null)
        // No stored version is treated as 0.0.0, which is below 5.4.0, so the migration still
        // runs. The marker is written first here, so if the migration is skipped it is not tried
        // again.
        if (currentVersion == null) {
            prefs.edit().putString(VERSION_KEY, "8.3.8").apply()
            currentVersion = "0.0.0"
        } else if (currentVersion == "8.3.8") {
            return
        }


        val wasBuiltBeforeProgressiveRelease = Version(currentVersion).compareTo(PROGRESSIVE_RELEASE) < 0
        if (wasBuiltBeforeProgressiveRelease) {
            // With no external files directory the method returns before the final write. After an
            // upgrade the older version then stays recorded, and the check repeats on the next
            // launch.
            val downloadDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
            val progressiveDirectory = downloadDirectory.absolutePath + File.separator + "my_issues"
            val progressiveMigrator = ProgressiveMigrator(progressiveDirectory)
            progressiveMigrator.execute()
        }

        prefs.edit().putString(VERSION_KEY, "8.3.8").apply()
    }

    private class Version : Comparable<Version> {
        var major: Int = 0
        var minor: Int = 0
        var maintenance: Int = 0

        internal constructor(version: String) {
            // Expects at least three dot-separated integers, such as 5.3.12. Fewer parts throw an
            // index error, and non-numeric parts throw NumberFormatException. Empty parts left by
            // a trailing dot are dropped.
            val components = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            this.major = Integer.valueOf(components[0])
            this.minor = Integer.valueOf(components[1])
            this.maintenance = Integer.valueOf(components[2])
        }

        internal constructor(major: Int, minor: Int, maintenance: Int) {
            this.major = major
            this.minor = minor
            this.maintenance = maintenance
        }

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false
            val version = o as Version?
            if (maintenance != version!!.maintenance) return false
            if (major != version.major) return false
            return minor == version.minor
        }

        /**
         * Compares field by field, major first, and stops at the first difference. For example,
         * 5.3.12 against 5.4.0 stops at minor (3 < 4) and returns -1, whatever the maintenance
         * numbers are.
         */
        override fun compareTo(another: Version): Int {
            if (major != another.major) return if (major >= another.major) 1 else -1
            if (minor != another.minor) return if (minor >= another.minor) 1 else -1
            return if (maintenance != another.maintenance) if (maintenance >= another.maintenance) 1 else -1 else 0

        }
    }
}
