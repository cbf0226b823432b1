/*
 * Wraps one mutable Boolean flag that is supplied at construction.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class UpdateFeaturedContentEvent(var update: Boolean)
