/*
 * Constants are declared from low to high, so ordinal() rises with priority.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

/**
 * Order in which waiting requests are started: HIGH first, LOW last.
 */
public enum Priority {
    LOW,
    NORMAL,
    HIGH
}
