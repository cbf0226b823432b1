// Stand-in for a missing part of the bundled location SDK (com.calravik): device information of the engine.
package com.calravik.retail.android.internal.a;

public interface g_2 extends com.calravik.retail.android.internal.core.DeviceInfo {
}
