/*
 * Provides a full-screen dialog that waits for a fingerprint and acts on the result. onCreateView
 * inflates the layout and builds a FingerPrintUiHelper with this dialog as its
 * FingerPrintCallback. onResume starts listening with the crypto object set through
 * setCryptoObject, so that object should be set before the dialog resumes, and onPause stops
 * listening. A successful scan restores the OAuth session and closes the dialog after two seconds.
 * Cancelling wipes all stored OAuth state, reopens the login dialog and drops the user to the
 * "Public" role.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment

import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent

import de.greenrobot.event.EventBus

import java.util.Timer
import java.util.TimerTask

class FingerPrintAuthenticationDialog : DialogFragment(), FingerPrintCallback {
    private var cancelButton: Button? = null
    private var fingerPrintContent: View? = null

    private var mStage = Stage.FINGERPRINT
    private var mCryptoObject: FingerprintManager.CryptoObject? = null
    private var fingerPrintUiHelper: FingerPrintUiHelper? = null
    private var loginPreferences: LoginPreferences? = null

    companion object {
        const val LOG_TAG = "com.alvavex.svenbenny.whitelabelapplication.fingerprint.FingerPrintAuthenticationDialog"
        const val DIALOG_FRAGMENT_TAG = "FingerPrintAuthenticationDialog"
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps mStage, the crypto object and the helper across
        // configuration changes; onDestroyView relies on this flag.
        retainInstance = true
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Back presses and outside taps are ignored, so the dialog closes only through the cancel
        // button or a successful authentication.
        isCancelable = false
        val v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false)

        // Set up cancel button listener
        cancelButton = v.findViewById(R.id.cancel_button)
        cancelButton?.setOnClickListener (object : View.OnClickListener{
            override fun onClick(view: View) {
                when (mStage) {
                    Stage.FINGERPRINT -> {
                        // OAuth details are cleared from all three stores before the login dialog
                        // opens, so no stale token survives the cancel.
                        loginPreferences?.clearOAuthDetails()
                        activity?.applicationContext?.let { SharedPrefManager.getInstance(it).clearOAuth() }
                        ManageOAuth.getInstance(activity?.applicationContext).clearOAuthDetails()

                        if (activity != null) {
                            ManageOAuth.getInstance(activity?.applicationContext).showAlvaVexLoginDialog(activity!!,
                                    ManageOAuth.getInstance(activity?.applicationContext).oAuthUrl())
                        }

                        // The product list is cleared and rebuilt for the "Public" role, then the
                        // event tells featured-content listeners to refresh.
                        IssueManager.getInstance()!!.clearProducts()
                        ManageOAuth.getInstance(activity?.applicationContext).saveOAuthUserRole("Public")
                        FulfillmentService.service?.setUserRole("Public")
                        IssueManager.getInstance()!!.updateProductListWithRole("Public")
                        EventBus.getDefault().post(UpdateFeaturedContentEvent(true))


                        // The dialog stays visible for 2000 ms before closing.
                        // dismissAllowingStateLoss lets it close even after the host has saved its
                        // state.
                        Timer().schedule(object : TimerTask() {
                            override fun run() {
                                this@FingerPrintAuthenticationDialog.dismissAllowingStateLoss()
                            }
                        }, 2000)
                    }
                }
            }
        })

        fingerPrintContent = v.findViewById(R.id.fingerprint_container)

        val fingerprintManager = activity?.getSystemService(FingerprintManager::class.java)
        // The local helper stays null when there is no activity or no FingerprintManager; every
        // later call uses ?., so listening is then simply skipped.
        var fingerPrintUiHelper: FingerPrintUiHelper? = null

        if (activity != null && fingerprintManager != null) {
            fingerPrintUiHelper = FingerPrintUiHelper(fingerprintManager,
                    v.findViewById(R.id.fingerprint_icon),
                    v.findViewById(R.id.fingerprint_status), this)
        }
        this.fingerPrintUiHelper = fingerPrintUiHelper

        updateStage()

        return v
    }

    private fun updateStage(){
        when (mStage) {
            Stage.FINGERPRINT -> cancelButton?.text = resources.getString(R.string.cancel)
        }
    }

    override fun onDestroyView() {
        // Clear the dismiss message so the retained dialog is not dismissed when its view is destroyed.
        if (dialog != null && retainInstance) {
            // Without this, destroying the retained dialog's view would send its dismiss message
            // and close it during a configuration change.
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onResume() {
        super.onResume()
        // Listening starts only in the FINGERPRINT stage, and it is restarted on each resume
        // because onPause stops it.
        if (mStage == Stage.FINGERPRINT) {
            fingerPrintUiHelper?.startListening(mCryptoObject)
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onPause() {
        super.onPause()
        fingerPrintUiHelper?.stopListening()
    }

    fun setStage(stage: Stage) {
        mStage = stage
    }

    /**
     * Sets the crypto object to be passed in when authenticating with fingerprint.
     */
    fun setCryptoObject(cryptoObject: FingerprintManager.CryptoObject) {
        mCryptoObject = cryptoObject
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onError() {
        fingerPrintUiHelper?.stopListening()
    }

    override fun onAuthenticated() {
        // The saved fingerprint flag comes first, then getAuthHeader obtains a session with the
        // stored credentials. Both calls throw if the dialog has no activity.
        ManageOAuth.getInstance(activity?.applicationContext!!).saveFingerPrint(true)
        ManageOAuth.getInstance(activity?.applicationContext!!).getAuthHeader(null, activity!!, null)
        val progressDialog = AlvaVexProgressDialog()

        // A progress dialog is shown only if none is already present, but the new instance is
        // still dismissed by the timer below.
        if (!AlvaVexProgressDialog.checkDialogExists(activity)) {
            val args = Bundle()
            args.putString("message", resources.getString(R.string.login_page_success))
            progressDialog.arguments = args
            if (activity != null) {
                val fm = activity!!.supportFragmentManager
                if (fm != null) {
                    progressDialog.show(fm, "AlvaVexProgressDialog")
                }
            }
        }

        // After 2000 ms both this dialog and the progress dialog are closed, giving the success
        // message time to be seen.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                this@FingerPrintAuthenticationDialog.dismissAllowingStateLoss()
                progressDialog.dismiss()

            }
        }, 2000)

    }

}
