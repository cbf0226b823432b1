/*
 * Defaults to false, so only a sender that sets the flag marks a PDF press.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A long press on the content; isPdfImageLongPress marks a press on a PDF page image.
 */
public class LongPressEvent {

    public boolean isPdfImageLongPress = false;
}
