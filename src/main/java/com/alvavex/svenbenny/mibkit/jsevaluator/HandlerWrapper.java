/*
 * Adapts an Android Handler to HandlerWrapperInterface; the no-argument Handler binds to the
 * Looper of the thread that creates this object, so posted runnables run there.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator;

import android.os.Handler;

import com.alvavex.svenbenny.mibkit.jsevaluator.interfaces.HandlerWrapperInterface;

public class HandlerWrapper implements HandlerWrapperInterface {
    public final Handler mHandler = new Handler();

    @Override
    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
