// Stand-in for a missing part of the bundled location SDK (com.calravik): settings of the engine.
package com.calravik.retail.android.internal.a;

public interface w {
    /** Whether debug logging is on. */
    boolean b();
}
