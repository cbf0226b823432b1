/*
 * Wraps one mutable Boolean flag that is supplied when the object is constructed.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class HideLoaderForIssuesEvent(var hide: Boolean)
