// Stand-in for a missing part of the bundled location SDK (com.calravik): session and power source of the engine.
package com.calravik.retail.android.internal.a;

public interface y extends com.calravik.retail.android.internal.platform.SessionInfo {
}
