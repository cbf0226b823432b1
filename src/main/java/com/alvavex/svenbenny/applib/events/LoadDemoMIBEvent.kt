package com.alvavex.svenbenny.applib.events

/**
 * Asks the activity to open the demo MIB issue copied from the assets.
 */
class LoadDemoMIBEvent
