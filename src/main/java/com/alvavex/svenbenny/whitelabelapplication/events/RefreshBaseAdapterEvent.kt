/*
 * Wraps one mutable Boolean flag that is given when the object is constructed.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class RefreshBaseAdapterEvent(var refresh: Boolean)
