/*
 * Event holding connectivity state; the one-argument constructor sets only hasConnection, so
 * startBroadcastReceiver stays false.
 */
package com.alvavex.svenbenny.applib.events

class NetworkConnectivityEvent {
    var startBroadcastReceiver: Boolean = false
    var hasConnection: Boolean = false

    constructor() {}

    constructor(connected: Boolean) {
        this.hasConnection = connected
    }
}
