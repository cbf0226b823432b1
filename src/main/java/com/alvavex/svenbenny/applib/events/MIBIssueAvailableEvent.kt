package com.alvavex.svenbenny.applib.events

/**
 * A MIB issue has been parsed and is shown, so the options menu can be rebuilt.
 */
class MIBIssueAvailableEvent
