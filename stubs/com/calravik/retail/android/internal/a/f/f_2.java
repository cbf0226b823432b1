// Stand-in for a missing part of the bundled location SDK (com.calravik): the system clock of the engine.
package com.calravik.retail.android.internal.a.f;

import java.util.Calendar;
import com.calravik.retail.android.internal.a.d_2;

public class f_2 implements d_2 {
    @Override
    public Calendar getCalendar() {
        return Calendar.getInstance();
    }

    @Override
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public Calendar now() {
        return Calendar.getInstance();
    }
}
