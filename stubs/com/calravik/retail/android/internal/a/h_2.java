// Stand-in for a missing part of the bundled location SDK (com.calravik): analytics tracker of the engine.
package com.calravik.retail.android.internal.a;

public interface h_2 extends com.calravik.retail.android.internal.platform.AnalyticsTracker {
}
