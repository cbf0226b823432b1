// Stand-in for a missing part of the bundled location SDK (com.calravik): location provider of the engine.
package com.calravik.retail.android.internal.a;

public interface k_2 extends com.calravik.retail.android.internal.platform.LocationProvider {
}
