/*
 * Runs a Runnable on whatever thread the implementation targets.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator.interfaces;

public interface HandlerWrapperInterface {
    void post(Runnable r);
}
