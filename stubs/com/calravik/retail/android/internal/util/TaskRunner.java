// Stand-in for a missing part of the bundled location SDK (com.calravik): runs an AsyncTask on the thread-pool executor.
package com.calravik.retail.android.internal.util;

import android.os.AsyncTask;

public final class TaskRunner {
    private TaskRunner() {
    }

    @SafeVarargs
    public static <P, G, R> void execute(AsyncTask<P, G, R> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
