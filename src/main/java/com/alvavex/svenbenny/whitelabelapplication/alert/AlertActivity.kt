/*
 * Base activity that shows an AlertDialog described by an AlertActivityInfo from its launch intent
 * and finishes when the dialog goes away. onCreate reads the info under MESSAGE_NAME, finishes at
 * once if it is absent, and routes both buttons to the subclass's onClick. On API 17 and later a
 * dismiss listener finishes the activity; earlier versions finish on cancel, and close covers the
 * button path there. onDestroy clears mDialog before dismissing so the listener does not call
 * finish again.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.alvavex.svenbenny.mibkit.utils.LogUtils

abstract class AlertActivity : AppCompatActivity(), DialogInterface.OnClickListener {

    /**
     * Subclasses read their extras from this in onClick.
     */
    var mMessage: AlertActivityInfo? = null
    /**
     * The dismiss listener checks this to tell a user dismissal from one made in onDestroy.
     */
    private var mDialog: AlertDialog? = null

    // On newer versions the dismiss listener finishes the activity.
    public fun close() {
        // Below API 17 no dismiss listener is set, so without this a button press would leave the
        // activity open.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && !isFinishing && mDialog != null) {
            finish()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMessage = intent.getParcelableExtra<Parcelable>(AlertActivity.MESSAGE_NAME) as AlertActivityInfo?
        if (mMessage == null) {
            LogUtils.w(LOG_TAG, "Started with no message")
            this.finish()
        } else {
            // Title, message and button labels are string resource ids taken from the info.
            val builder =
                AlertDialog.Builder(this).setTitle(mMessage!!.title).setMessage(mMessage!!.message)
                    .setPositiveButton(
                        mMessage!!.positiveButton, this
                    )
                    .setNegativeButton(mMessage!!.negativeButton, this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface) {
                        if (mDialog != null) {
                            this@AlertActivity.finish()
                        }

                    }
                })
            } else {
                builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface) {
                        this@AlertActivity.finish()
                    }
                })
            }

            mDialog = builder.show()
        }

    }

    override fun onDestroy() {
        if (mDialog != null && mDialog!!.isShowing()) {
            val dialog = mDialog
            // Cleared before dismiss so the dismiss listener sees null and skips finish during
            // destruction.
            mDialog = null
            dialog!!.dismiss()
        }

        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra key under which AlertActivityInfo.Builder.show puts the info.
         */
        var MESSAGE_NAME: String = "message"
        private const val LOG_TAG = "AlertActivity"
    }
}
