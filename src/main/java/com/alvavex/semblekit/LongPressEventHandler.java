/*
 * Callback with no arguments, so the receiver learns nothing about which block was pressed.
 */
package com.alvavex.semblekit;

/**
 * Told when a linked block is long-pressed.
 */
public interface LongPressEventHandler {

    void onLongPressActivated();
}
