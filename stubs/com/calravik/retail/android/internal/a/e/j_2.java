// Stand-in for a missing part of the bundled location SDK (com.calravik): database-backed system settings of the engine.
package com.calravik.retail.android.internal.a.e;

import com.calravik.retail.android.internal.a.d_2;
import com.calravik.retail.android.internal.a.p;

public class j_2 implements p {
    public final d_2 clock;
    public final c_2 database;

    public j_2(d_2 clock, c_2 database) {
        this.clock = clock;
        this.database = database;
    }
}
