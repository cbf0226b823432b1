// Stand-in for a missing part of the bundled location SDK (com.calravik): database-backed analytics tracker of the engine (plain stand-in: drops events).
package com.calravik.retail.android.internal.a.e;

import java.util.Map;
import com.calravik.retail.android.internal.a.h_2;
import com.calravik.retail.android.internal.a.j_2;

public class e_2 implements h_2 {
    public final c_2 database;
    public final j_2 settings;

    public e_2(c_2 database, j_2 settings) {
        this.database = database;
        this.settings = settings;
    }

    @Override
    public void track(String sessionId, String name, long time, Map<String, String> payload) {
    }
}
