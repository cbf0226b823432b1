// Stand-in for a missing part of the bundled location SDK (com.calravik): the client-side settings of the SDK.
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.util.Observable2;

public interface Settings2 {
    Observable2<Boolean> getEnabled();

    void setUpdateInterval(long updateInterval);

    Observable2<Long> getLocationUpdateTime();
}
