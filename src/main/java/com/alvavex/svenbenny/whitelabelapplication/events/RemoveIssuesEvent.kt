/*
 * Holds one mutable Int value, which stays zero until a caller assigns it.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class RemoveIssuesEvent {
    var mRemoveIssuesButton: Int = 0
}
