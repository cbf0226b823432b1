// Stand-in for a missing part of the bundled location SDK (com.calravik): database-backed opened-notification store of the engine.
package com.calravik.retail.android.internal.a.e;

import com.calravik.retail.android.internal.a.q;

public class l_2 implements q {
    public final c_2 database;

    public l_2(c_2 database) {
        this.database = database;
    }
}
