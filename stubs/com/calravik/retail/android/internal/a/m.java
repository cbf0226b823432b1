// Stand-in for a missing part of the bundled location SDK (com.calravik): log sink of the engine.
package com.calravik.retail.android.internal.a;

public interface m {
    void log(String tag, String message);
}
