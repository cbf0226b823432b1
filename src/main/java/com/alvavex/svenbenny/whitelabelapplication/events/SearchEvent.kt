/*
 * Wraps one mutable Boolean, searchIsOpen, which is set at construction.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class SearchEvent(var searchIsOpen: Boolean)
