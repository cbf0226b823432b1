// Stand-in for a missing part of the bundled location SDK (com.calravik): global log configuration of the engine.
package com.calravik.retail.android.internal.d;

import com.calravik.retail.android.internal.a.m;
import com.calravik.retail.android.internal.a.u;

public final class h_2 {
    public static volatile m sink;
    public static volatile u writer;
    public static volatile boolean debug;

    private h_2() {
    }

    public static void a(m logSink) {
        sink = logSink;
    }

    public static void a(boolean debugEnabled) {
        debug = debugEnabled;
    }

    public static void b(u logWriter) {
        writer = logWriter;
    }
}
