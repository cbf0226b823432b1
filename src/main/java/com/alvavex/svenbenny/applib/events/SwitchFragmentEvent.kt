/*
 * Event carrying one mutable string, fragment, set at construction.
 */
package com.alvavex.svenbenny.applib.events

class SwitchFragmentEvent (var fragment: String)
