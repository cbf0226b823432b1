/*
 * Mutable holder; the sender fills either the path or the position, plus an optional trigger id.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A jump inside the open issue: either to a path ("/&lt;verticalId&gt;[/&lt;blockId&gt;]") or to a
 * vertical position.
 */
public class JumpEvent {

    public String mPath;
    public int mVerticalPosition;
    public String mTriggerId;
}
