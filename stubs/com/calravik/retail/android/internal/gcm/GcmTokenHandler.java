// Stand-in for a missing part of the bundled location SDK (com.calravik): refreshes the push token for a topic.
package com.calravik.retail.android.internal.gcm;

public interface GcmTokenHandler {
    void refreshToken(String web);
}
