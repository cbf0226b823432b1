// Stand-in for a missing part of the bundled location SDK (com.calravik): the engine clock (Calendar based).
package com.calravik.retail.android.internal.platform;

import java.util.Calendar;

public interface Clock {
    Calendar getCalendar();

    long getCurrentTime();

    Calendar now();
}
