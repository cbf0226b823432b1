// Stand-in for a missing part of the bundled location SDK (com.calravik): database-backed sent-notification store of the engine.
package com.calravik.retail.android.internal.a.e;

import com.calravik.retail.android.internal.a.v;

public class m implements v {
    public final c_2 database;

    public m(c_2 database) {
        this.database = database;
    }
}
