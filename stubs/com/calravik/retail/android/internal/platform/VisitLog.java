// Stand-in for a missing part of the bundled location SDK (com.calravik): the last visit of each trigger.
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.util.Observable;

public interface VisitLog {
    Observable<Long> getLastVisit(String triggerId);
}
