/*
 * Event carrying one mutable integer, visibility, set at construction.
 */
package com.alvavex.svenbenny.applib.events

class ToggleMenuItemVisibilityEvent (var visibility: Int)
