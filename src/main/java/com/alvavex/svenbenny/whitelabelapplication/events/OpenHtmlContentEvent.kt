/*
 * Bundles two strings and a Boolean from the constructor, all mutable after creation.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class OpenHtmlContentEvent(var fragment: String, var contentPath: String, var isUpdated: Boolean)
