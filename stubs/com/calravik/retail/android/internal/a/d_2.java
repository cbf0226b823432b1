// Stand-in for a missing part of the bundled location SDK (com.calravik): clock of the engine.
package com.calravik.retail.android.internal.a;

public interface d_2 extends com.calravik.retail.android.internal.platform.Clock {
}
