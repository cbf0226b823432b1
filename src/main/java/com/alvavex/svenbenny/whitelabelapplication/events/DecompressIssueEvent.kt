/*
 * Holds a required path string and an optional destination directory, both copied in from the
 * constructor and mutable afterwards; the destination may stay null.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class DecompressIssueEvent(mMIBFilePath: String, destinationDirectory: String?) {
    var mMIBFilePath: String
    var mDestinationDirectory: String? = null

    init {
        this.mMIBFilePath = mMIBFilePath
        this.mDestinationDirectory = destinationDirectory
    }
}
