// Stand-in for a missing part of the bundled location SDK (com.calravik): resource monitor of the engine.
package com.calravik.retail.android.internal.a.f;

import android.content.Context;

public class d_2 implements a_2 {
    public final Context context;
    public final com.calravik.retail.android.internal.a.f.a.a store;

    public d_2(Context context, com.calravik.retail.android.internal.a.f.a.a store) {
        this.context = context;
        this.store = store;
    }
}
