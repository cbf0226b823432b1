// Stand-in for a missing part of the bundled location SDK (com.calravik): log storage of the engine.
package com.calravik.retail.android.internal.a.f.a;

import android.content.Context;

public class a {
    public final Context context;

    public a(Context context) {
        this.context = context;
    }
}
