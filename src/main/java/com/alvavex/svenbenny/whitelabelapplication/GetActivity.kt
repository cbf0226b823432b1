/*
 * Walks down the ContextWrapper chain from the given context through getBaseContext until it
 * reaches an Activity, and returns null if none is found.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

class GetActivity {
    companion object {

        fun getActivity(context: Context): Activity? {
            var context = context
            while (context is ContextWrapper) {
                if (context is Activity) {
                    return context
                }
                context = context.getBaseContext()
            }
            return null
        }
    }
}
