// Stand-in for a missing part of the bundled location SDK (com.calravik): reports whether battery saving is on.
package com.calravik.retail.android.internal.platform;

public interface BatterySaver {
    boolean isActive();
}
