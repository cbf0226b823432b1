// Stand-in for a missing part of the bundled location SDK (com.calravik): the current session.
package com.calravik.retail.android.internal.platform;

public interface SessionInfo {
    String getId();
}
