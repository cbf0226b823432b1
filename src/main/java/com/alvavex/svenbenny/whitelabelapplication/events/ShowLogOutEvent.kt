/*
 * Holds one mutable Int value, which stays zero until a caller assigns it.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class ShowLogOutEvent {
    var show: Int = 0
}
