// Stand-in for a missing part of the bundled location SDK (com.calravik): movement tracker of the engine.
package com.calravik.retail.android.internal.a;

public interface l_2 extends com.calravik.retail.android.internal.platform.MovementTracker {
}
