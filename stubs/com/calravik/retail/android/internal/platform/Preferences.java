// Stand-in for a missing part of the bundled location SDK (com.calravik): the engine settings used by the location cycle.
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.util.Observable;

public interface Preferences {
    Observable<String> getPublicToken();

    void setLastLocationTime(long time);

    Observable<Integer> getSuppressionDuration();

    Observable<Long> getSuppressionStart();

    Observable<Integer> getMaxLocationAge();

    Observable<Boolean> getEnabled();

    Observable<Long> getLastLocationUpdate();
}
