// Stand-in for a missing part of the bundled location SDK (com.calravik): battery saver state of the engine.
package com.calravik.retail.android.internal.a;

public interface a_2 extends com.calravik.retail.android.internal.platform.BatterySaver {
}
