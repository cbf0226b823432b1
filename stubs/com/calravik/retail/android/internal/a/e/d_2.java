// Stand-in for a missing part of the bundled location SDK (com.calravik): database-backed visit log of the engine (plain stand-in: no visits).
package com.calravik.retail.android.internal.a.e;

import com.calravik.retail.android.internal.a.f_2;
import com.calravik.retail.android.internal.util.Observable;
import com.calravik.retail.android.internal.util.Observables;

public class d_2 implements f_2 {
    public final c_2 database;

    public d_2(c_2 database) {
        this.database = database;
    }

    @Override
    public Observable<Long> getLastVisit(String triggerId) {
        return Observables.empty();
    }
}
