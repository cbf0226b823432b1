// Stand-in for a missing part of the bundled location SDK (com.calravik): alarm scheduler of the engine.
package com.calravik.retail.android.internal.a;

public interface x extends com.calravik.retail.android.internal.platform.AlarmScheduler {
}
