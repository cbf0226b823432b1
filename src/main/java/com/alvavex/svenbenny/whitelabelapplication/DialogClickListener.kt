package com.alvavex.svenbenny.whitelabelapplication

import android.view.View
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity.Companion.AlvaVexSocialLoginDialog

/**
 * Dispatches a click by kind: 0 starts Google sign-in on the target dialog, 1 dismisses it.
 */
class DialogClickListener(
        private val kind: Int,
        private val target: Any?
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // The target must be a AlvaVexSocialLoginDialog for kinds 0 and 1, or the cast throws.
            0 -> (target as AlvaVexSocialLoginDialog).googleSignIn()
            1 -> (target as AlvaVexSocialLoginDialog).dialog?.dismiss()
            else -> throw NullPointerException()
        }
    }
}
