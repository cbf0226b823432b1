// Stand-in for a missing part of the bundled location SDK (com.calravik): database-backed notification store of the engine.
package com.calravik.retail.android.internal.a.e;

import com.calravik.retail.android.internal.a.c_2;
import com.calravik.retail.android.internal.a.p;

public class b implements c_2 {
    public final p systemSettings;
    public final com.calravik.retail.android.internal.a.e.c_2 database;

    public b(p systemSettings, com.calravik.retail.android.internal.a.e.c_2 database) {
        this.systemSettings = systemSettings;
        this.database = database;
    }
}
