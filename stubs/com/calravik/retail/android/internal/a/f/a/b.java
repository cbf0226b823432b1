// Stand-in for a missing part of the bundled location SDK (com.calravik): resource provider of the engine.
package com.calravik.retail.android.internal.a.f.a;

import android.content.Context;
import com.calravik.retail.android.internal.a.f.b_2;

public class b implements b_2 {
    public final a store;
    public final Context context;

    public b(a store, Context context) {
        this.store = store;
        this.context = context;
    }
}
