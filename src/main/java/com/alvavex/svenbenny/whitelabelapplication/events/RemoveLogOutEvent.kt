/*
 * Holds one mutable Int value, which stays zero until a caller assigns it.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class RemoveLogOutEvent {
    var remove: Int = 0
}
