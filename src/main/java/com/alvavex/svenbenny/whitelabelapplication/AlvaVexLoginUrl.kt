/*
 * Maps the debug_use_beta_server string resource to the base URL of a publishing server, reading
 * the resource again on every access of loginUrl.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context

/**
 * Picks the login server URL from the debug server setting.
 */
class AlvaVexLoginUrl(val mContext: Context) {

    val loginUrl: String
        get() {
            if (mContext.resources.getString(R.string.debug_use_beta_server) == "0")
                return "https://publish.service.example/"
            if (mContext.resources.getString(R.string.debug_use_beta_server) == "1")
                return "https://beta-publish.service.example/"
            if (mContext.resources.getString(R.string.debug_use_beta_server) == "2")
                return "https://alpha-publish.service.example/"
            // Value "5" and any value other than "0", "1" or "2" both give the staging server, so
            // this last check does not change the result.
            return if (mContext.resources.getString(R.string.debug_use_beta_server) == "5") {
                "https://staging-publish.service.example/"
            } else "https://staging-publish.service.example/"
        }
}
