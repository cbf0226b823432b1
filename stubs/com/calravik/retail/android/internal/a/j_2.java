// Stand-in for a missing part of the bundled location SDK (com.calravik): settings store of the engine (both the location and the push settings).
package com.calravik.retail.android.internal.a;

public interface j_2 extends com.calravik.retail.android.internal.platform.Preferences, com.calravik.retail.android.internal.core.Preferences {
}
