/*
 * Single mutable field holding the jump path of the chosen search result.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A search result was picked; mPath is the jump path of the matching vertical.
 */
public class SearchJumpEvent {

    public String mPath;
}
