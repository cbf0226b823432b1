/*
 * One-method sink; each implementation decides where the log text goes.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

/**
 * Receives the download manager's log lines.
 */
public interface Logger {
    void log(String message);
}
