/*
 * Drives the icon and status text of a fingerprint prompt while the platform fingerprint manager
 * authenticates, then reports the result to a callback after a short delay. startListening begins
 * authentication only when hardware exists and a fingerprint is enrolled. stopListening cancels it
 * and marks the cancel as self-made, so the error the platform then reports is neither shown nor
 * forwarded. Errors, help messages and failed matches show a warning state that reverts to the
 * hint after 1600 ms.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.alvavex.svenbenny.whitelabelapplication.R

@RequiresApi(Build.VERSION_CODES.M)
internal class FingerPrintUiHelper(
    private val fingerPrintManager: FingerprintManager,
    private val icon: ImageView,
    private val errorTextView: TextView,
    private val callback: FingerPrintCallback
) : FingerprintManager.AuthenticationCallback() {

    /**
     * Non-null only between startListening and stopListening; each authenticate call gets a fresh
     * signal.
     */
    private var cancellationSignal: CancellationSignal? = null

    /**
     * Set by stopListening so the cancellation error that follows is not shown and
     * callback.onError is not called.
     */
    private var selfCancelled: Boolean = false

    private val isFingerPrintAuthAvailable: Boolean
        get() = fingerPrintManager.isHardwareDetected && fingerPrintManager.hasEnrolledFingerprints()

    private val resetErrorTextRunnable = Runnable {
        with(errorTextView) {
            setTextColor(resources.getColor(R.color.hint_color, null))
            text = resources.getString(R.string.fingerprint_hint)
        }
        icon.setImageResource(R.drawable.ic_action_fingerprint)

    }

    private fun showError(error: CharSequence?) {
        icon.setImageResource(R.drawable.ic_fingerprint_error)
        errorTextView.text = error
        errorTextView.setTextColor(errorTextView.resources.getColor(R.color.warning_color, null))
        // Removing the pending reset first restarts the 1600 ms timer, so each message in a quick
        // series stays visible for the full time.
        errorTextView.removeCallbacks(resetErrorTextRunnable)
        errorTextView.postDelayed(resetErrorTextRunnable, ERROR_TIMEOUT_MILLIS)

    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        if (!selfCancelled) {
            showError(errString)
            // The error stays visible for ERROR_TIMEOUT_MILLIS before the callback fires, which is
            // about when the reset runnable restores the hint.
            icon.postDelayed({ callback.onError() }, ERROR_TIMEOUT_MILLIS)
        }
    }

    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {
        showError(helpString)

    }

    override fun onAuthenticationFailed() {
        showError(icon.resources.getString(R.string.fingerprint_not_recognized))
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
        with(errorTextView) {
            // Drops any pending reset so the success state is not switched back to the hint.
            removeCallbacks(resetErrorTextRunnable)
            icon.setImageResource(R.drawable.ic_fingerprint_success)
            setTextColor(resources.getColor(R.color.success_color, null))
            text = resources.getString(R.string.fingerprint_success)
        }
        icon.postDelayed({ callback.onAuthenticated() }, SUCCESS_DELAY_MILLIS)

    }

    fun  startListening(cryptoObject: FingerprintManager.CryptoObject?) {
        // With no hardware or no enrolled fingerprint, nothing starts and the icon is left
        // unchanged.
        if (!isFingerPrintAuthAvailable) {
            return
        }
        cancellationSignal = CancellationSignal()
        selfCancelled = false
        // The line below prevents the false positive inspection from Android Studio
        // noinspection ResourceType
        fingerPrintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null)
        icon.setImageResource(R.drawable.ic_action_fingerprint)

    }

    fun stopListening() {
        // Does nothing when not listening, so a second call has no effect.
        cancellationSignal?.apply {
            selfCancelled = true
            cancel()
            cancellationSignal = null
        }

    }

    companion object {
        const val ERROR_TIMEOUT_MILLIS: Long = 1600
        const val SUCCESS_DELAY_MILLIS: Long = 1300
    }
}
