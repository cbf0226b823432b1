/*
 * Bundles two strings and a Boolean from the constructor, all mutable after creation.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class OpenGridContent(var fragment: String, var gridPath: String, var isUpdated: Boolean)
