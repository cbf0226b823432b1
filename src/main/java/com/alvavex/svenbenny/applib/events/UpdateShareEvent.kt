package com.alvavex.svenbenny.applib.events

/**
 * The shareable content changed, so the share intent is rebuilt.
 */
class UpdateShareEvent
