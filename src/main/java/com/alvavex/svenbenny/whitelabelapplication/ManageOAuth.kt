/*
 * Keeps the app's OAuth state as a process-wide singleton built from the application context,
 * split between a private preferences file and LoginPreferences. Login details are copied from the
 * fulfillment service's app config by saveOAuthDetails. After a login, the role is stored and
 * pushed to the service and the issue manager, and that role filters local issues by a fixed rank
 * ladder. getAuthHeader builds the request header from a token or, lacking one, from the stored
 * client id.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLogOutEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent
import de.greenrobot.event.EventBus
import java.util.Locale

/**
 * The OAuth session of the app: the login page url taken from the app config, the signed-in
 * user's role (which decides the library and the local issues shown), the pause state of a
 * login in progress and the fingerprint re-authentication flag.
 */
class ManageOAuth private constructor(context: Context) {

    /**
     * The application context is kept so the singleton never holds an activity; the given context
     * is used only if that is null.
     */
    private val mContext: Context = context.applicationContext ?: context
    private val mPrefs: SharedPreferences = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    private val mLoginPreferences = LoginPreferences(mContext)

    /** True while a login page was left without finishing (the app went to the background). */
    var isPauseState: Boolean
        get() = mPrefs.getBoolean(KEY_PAUSE_STATE, false)
        set(value) {
            mPrefs.edit().putBoolean(KEY_PAUSE_STATE, value).apply()
        }

    /** The device language sent to the login page, for example "en_US". */
    val localeDevice: String
        get() = Locale.getDefault().language + "_" + Locale.getDefault().country

    fun oAuthUserRole(): String? {
        return mLoginPreferences.oauthUserRole
    }

    fun saveOAuthUserRole(role: String?) {
        mLoginPreferences.saveOauthUserRole(role)
    }

    /**
     * Stores the role the server gave and asks the library for what this role may see.
     */
    fun checkUserRole(role: String?) {
        // Only a non-null role that differs from the stored one is saved and sent to the service.
        // The same role, or null, changes nothing.
        val current = oAuthUserRole()
        if (role != null && role != current) {
            saveOAuthUserRole(role)
            FulfillmentService.service?.setUserRole(role)
        }
    }

    fun oAuthUrl(): String? {
        return mPrefs.getString(KEY_OAUTH_URL, null)
    }

    /**
     * Keeps the OAuth login page of the received app config.
     */
    fun saveOAuthDetails() {
        val config = FulfillmentService.service?.mAppConfig ?: return
        val editor = mPrefs.edit()
        // entireUrl wins over baseUrl; a config with neither stores null, and oAuthUrl then
        // returns null.
        editor.putString(KEY_OAUTH_URL, config.entireUrl ?: config.baseUrl)
        editor.putString(KEY_CLIENT_ID, config.clientId)
        editor.putString(KEY_REDIRECT_URI, config.redirectUri)
        editor.apply()
    }

    fun clearOAuthDetails() {
        // clear() wipes every key in this file, including the pause state and the fingerprint
        // flag, not just the login details.
        mPrefs.edit().clear().apply()
        mLoginPreferences.clearOAuthDetails()
    }

    /**
     * Shows the login page when no user is signed in yet; a signed-in user with fingerprint
     * re-authentication on keeps the session.
     */
    fun checkOAuth(activity: Activity) {
        // A login is skipped only when both a role and a session token are present; if either is
        // missing, the dialog opens with the stored url.
        if (oAuthUserRole() != null && mLoginPreferences.sessionToken != null) {
            return
        }
        showAlvaVexLoginDialog(activity, oAuthUrl())
    }

    fun saveFingerPrint(enabled: Boolean) {
        mPrefs.edit().putBoolean(KEY_FINGERPRINT, enabled).apply()
    }

    /**
     * The Authorization header of the signed-in session: Basic with the client id when there is
     * no token. After a fingerprint re-authentication the session's role is checked again.
     */
    fun getAuthHeader(token: String?, activity: Activity?, dialog: Dialog?): String {
        // An explicit token wins over the stored OAuth code.
        val accessToken = token ?: mLoginPreferences.oauthCode
        // The role check runs only when an activity is given and saveFingerPrint(true) was stored.
        if (activity != null && mPrefs.getBoolean(KEY_FINGERPRINT, false)) {
            checkUserRole(oAuthUserRole())
        }
        dialog?.dismiss()
        if (accessToken != null) {
            return "Bearer $accessToken"
        }
        val clientId = mPrefs.getString(KEY_CLIENT_ID, "") ?: ""
        // NO_WRAP keeps the encoded id on one line with no trailing newline, which a header value
        // cannot carry.
        return "Basic " + Base64.encodeToString(clientId.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Runs after the login page reported a successful login: keeps the session, loads the
     * library for the user's role and closes the login and progress dialogs.
     */
    fun saveOAuthAccessToken(activity: Activity, loginDialog: Dialog?, progressDialog: DialogFragment?) {
        isPauseState = false
        // The role falls back from the login's user role, to the stored OAuth role, to Public, so
        // a completed login never leaves the role null.
        val role = mLoginPreferences.userRole ?: oAuthUserRole() ?: PUBLIC_ROLE
        saveOAuthUserRole(role)
        FulfillmentService.service?.setUserRole(role)
        // The issue manager update, the event-bus posts and the dialog and menu work are posted to
        // the main looper, so this method can be called from any thread.
        Handler(Looper.getMainLooper()).post {
            IssueManager.getInstance()!!.updateProductListWithRole(role)
            EventBus.getDefault().post(UpdateFeaturedContentEvent(true))
            val event = ShowLogOutEvent()
            event.show = 1
            EventBus.getDefault().post(event)
            if (loginDialog != null && loginDialog.isShowing) {
                loginDialog.dismiss()
            }
            // A dialog is dismissed only if it is still showing or attached;
            // dismissAllowingStateLoss avoids an exception when the activity state is already
            // saved.
            if (progressDialog != null && progressDialog.isAdded) {
                progressDialog.dismissAllowingStateLoss()
            }
            activity.invalidateOptionsMenu()
        }
    }

    /**
     * The local issues this user's role may open: issues without a role, or with the role of the
     * user or a role below it (National Sales Director, Sales Director, IBC, Public).
     */
    fun getLocalIssues(product: ProductInfo): ProductInfo? {
        return if (isRoleAllowed(product.role)) product else null
    }

    fun getLocalIssues(products: Collection<ProductInfo>): ArrayList<ProductInfo>? {
        val result = ArrayList<ProductInfo>()
        for (product in products) {
            if (product.state == ProductInfo.STATE_READY && getLocalIssues(product) != null) {
                result.add(product)
            }
        }
        return result
    }

    /**
     * A smaller ladder index is a higher role. Example: a Sales Director (rank 1) may open an IBC
     * issue (rank 2, and 2 >= 1) but not a National Sales Director issue (rank 0). With no stored
     * role the user counts as Public (rank 3) and sees only Public issues. A role that is not on
     * the ladder, on either side, matches only the identical role.
     */
    private fun isRoleAllowed(productRole: String?): Boolean {
        if (productRole == null) {
            return true
        }
        val userRank = ROLE_LADDER.indexOf(oAuthUserRole() ?: PUBLIC_ROLE)
        val productRank = ROLE_LADDER.indexOf(productRole)
        if (userRank < 0 || productRank < 0) {
            return productRole == oAuthUserRole()
        }
        return productRank >= userRank
    }

    /**
     * Shows the login web page (AlvaVexLoginDialogInterface), once.
     */
    fun showAlvaVexLoginDialog(activity: Activity, url: String?) {
        // Only a FragmentActivity can host the dialog; any other activity gets no login page and
        // no error.
        val fragmentActivity = activity as? FragmentActivity ?: return
        val manager = fragmentActivity.supportFragmentManager
        if (AlvaVexLoginDialogInterface.checkDialogExists(manager)) {
            return
        }
        val dialog = AlvaVexLoginDialogInterface()
        val bundle = Bundle()
        bundle.putString(AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_URL, url)
        dialog.arguments = bundle
        dialog.show(manager, AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG)
    }

    companion object {
        private const val PREFS_FILE = "ManageOAuth"
        private const val KEY_OAUTH_URL = "oauth_url"
        private const val KEY_CLIENT_ID = "oauth_client_id"
        private const val KEY_REDIRECT_URI = "oauth_redirect_uri"
        private const val KEY_PAUSE_STATE = "oauth_pause_state"
        private const val KEY_FINGERPRINT = "oauth_fingerprint"
        const val PUBLIC_ROLE = "Public"

        /** Highest role first; a role may open issues of its own rank and below. */
        private val ROLE_LADDER = listOf("National Sales Director", "Sales Director", "IBC", PUBLIC_ROLE)

        @Volatile
        private var sInstance: ManageOAuth? = null

        @JvmStatic
        fun getInstance(context: Context?): ManageOAuth {
            // Double-checked locking: the volatile read is the fast path, and the lock ensures
            // only one instance is built. The first caller's context wins; a null context uses the
            // application instance.
            val existing = sInstance
            if (existing != null) {
                return existing
            }
            synchronized(ManageOAuth::class.java) {
                if (sInstance == null) {
                    sInstance = ManageOAuth(context ?: WhiteLabelApplication.instance)
                }
                return sInstance!!
            }
        }
    }
}
