// Stand-in for a missing part of the bundled location SDK (com.calravik): visit log of the engine.
package com.calravik.retail.android.internal.a;

public interface f_2 extends com.calravik.retail.android.internal.platform.VisitLog {
}
