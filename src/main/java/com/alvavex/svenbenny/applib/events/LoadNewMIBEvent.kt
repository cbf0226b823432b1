/*
 * Mutable event naming a MIB location and start position; every field defaults to null, zero or
 * false.
 */
package com.alvavex.svenbenny.applib.events

class LoadNewMIBEvent {

    var mUrl: String? = null
    var mMIBPath: String? = null
    var mStartVertical: Int = 0
    var mStartVerticalId: String? = null
    var mStartBlockId: String? = null
    var mReadMibBackwards: Boolean = false


}
