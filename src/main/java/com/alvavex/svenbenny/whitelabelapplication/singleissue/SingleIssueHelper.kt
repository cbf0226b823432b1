/*
 * Checks the Google Play license, saves the expansion file name and size that the license reports,
 * and finds or verifies that file on the device. checkGooglePlayLicense writes the size to private
 * preferences. getExpansionFileSize and isExpansionFilesDelivered read it back later, so the
 * delivery check relies on an earlier successful license check. getExpansionFilePath scans the
 * downloader's save directory by file name, while getAmazonSingleIssueMibFromAssets picks a
 * bundled asset instead. getAppVersion supplies the version code that both file lookups compare
 * against.
 */
package com.alvavex.svenbenny.whitelabelapplication.singleissue

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.APKExpansionPolicy
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.alvavex.svenbenny.applib.comparators.AssetMibComparator
import com.alvavex.svenbenny.whitelabelapplication.R

import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.regex.Pattern

object SingleIssueHelper {

    /**
     * Name of the preferences file; the two keys below are entries in it.
     */
    private val PREF_EXP_FILE = "Single_issue_file"
    private val PREF_EXP_FILENAME = "Single_issue_file_name"
    private val PREF_EXP_FILESIZE = "Single_issue_file_size"

    @Throws(RuntimeException::class)
    private fun getAppVersion(context: Context) =
            try {
                // A failed lookup is rethrown as an unchecked exception, so getExpansionFilePath
                // and isExpansionFilesDelivered throw in that case instead of returning a value.
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: $e")
            }

    interface LicenseCheckListener {
        fun licenseCheckCompleted(resultCode: Int)

        companion object {
            // Codes passed to licenseCheckCompleted; each checker callback maps to exactly one of
            // them.
            val LICENCE_CHECK_ALLOW = 0
            val LICENCE_CHECK_DISALLOW = 1
            val LICENCE_CHECK_APP_ERROR = 2
        }
    }

    fun checkGooglePlayLicense(appContext: Context, listener: LicenseCheckListener) {
        val deviceId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        val obfuscator = AESObfuscator(SingleIssueDownloadService.SALT, appContext.packageName, deviceId)
        val policy = APKExpansionPolicy(appContext, obfuscator)
        val checker = LicenseChecker(appContext, policy, appContext.resources.getString(R.string.brand_google_public_key))
        checker.checkAccess(object : LicenseCheckerCallback {
            override fun allow(reason: Int) {
                // Only index 0, the main expansion file, is saved, and only when the policy gave
                // both a name and a size; otherwise any values saved earlier stay. The preferences
                // are written before the listener is called, so the listener can read them at
                // once.
                if (policy.getExpansionFileName(0) != null && policy.getExpansionFileSize(0) != -1L) {
                    val exPref = appContext.getSharedPreferences(PREF_EXP_FILE, Context.MODE_PRIVATE).edit()
                    exPref.putString(PREF_EXP_FILENAME, policy.getExpansionFileName(0))
                    exPref.putLong(PREF_EXP_FILESIZE, policy.getExpansionFileSize(0))
                    exPref.apply()
                }
                listener.licenseCheckCompleted(LicenseCheckListener.LICENCE_CHECK_ALLOW)
            }

            override fun dontAllow(reason: Int) {
                listener.licenseCheckCompleted(LicenseCheckListener.LICENCE_CHECK_DISALLOW)
            }

            override fun applicationError(errorCode: Int) {
                listener.licenseCheckCompleted(LicenseCheckListener.LICENCE_CHECK_APP_ERROR)
            }
        })
    }

    fun getAmazonSingleIssueMibFromAssets(activity: Activity): String? {
        try {
            // Lists the singleissue asset folder; an IOException ends in null, the same as an
            // empty folder.
            val assetList = activity.assets.list("singleissue") as Array<String>

            val fileNames = assetList.toMutableList()

            return if (fileNames.isEmpty()) {
                null
            } else {
                // The first name after sorting with AssetMibComparator is returned, so the choice
                // depends on that comparator's order.
                Collections.sort(fileNames, AssetMibComparator(activity.resources))
                fileNames[0]
            }

        } catch (e: IOException) {
            // No assets
        }

        return null
    }

    /**
     * Finds the main expansion file (obb) of this app. A file whose version matches the
     * app version is returned at once; otherwise the one with the highest version below
     * the app version is used.
     *
     * @param context - your application context
     * @return the full path to the expansion file, or null if none was found
     */

    fun getExpansionFilePath(context: Context): String? {
        // Directory where the downloader library saves expansion files; listFiles gives null if it
        // is missing or unreadable, and then path stays null.
        val primaryPath = Helpers.getSaveFilePath(context)
        val root = File(primaryPath)
        var path: String? = null
        val files = root.listFiles()

        if (files != null) {
            // Captures the version code from names shaped like main.<version>.<package>.obb; any
            // other name in the directory is skipped.
            val p = Pattern.compile("^main\\.(\\d+)\\." + context.packageName + "\\.obb$")
            val appVers = getAppVersion(context)
            var highestPrevious = -1

            for (i in files.indices) {
                val matcher = p.matcher(files[i].name)

                if (matcher.matches()) {
                    val obbVersion = Integer.valueOf(matcher.group(1))

                    // Example with app version 12: main.10 and main.11 leave path at main.11,
                    // main.13 is skipped as newer, and a main.12 ends the loop at once whatever
                    // order the files come in.
                    if (obbVersion == appVers) {
                        path = files[i].absolutePath
                        break
                    } else if (obbVersion <= appVers) {
                        if (highestPrevious < obbVersion) {
                            highestPrevious = obbVersion
                            path = files[i].absolutePath
                        }
                    }
                }
            }
        }
        return path
    }

    fun getExpansionFileSize(context: Context): Long {
        val exPref = context.getSharedPreferences(PREF_EXP_FILE, Context.MODE_PRIVATE)
        // Returns -1 when no license check has saved a size.
        return exPref.getLong(PREF_EXP_FILESIZE, -1)
    }

    fun isExpansionFilesDelivered(context: Context): Boolean {
        // Expected name of the main expansion file for the current version code; true selects main
        // rather than patch.
        val fileName = Helpers.getExpansionAPKFileName(context, true, getAppVersion(context))
        val fileSize = getExpansionFileSize(context)

        // The size comes from preferences, so it is -1 until a license check saves one; false asks
        // the helper not to delete a file whose size does not match.
        return Helpers.doesFileExist(context, fileName, fileSize, false)
    }

}
