// Stand-in for a missing part of the bundled location SDK (com.calravik): connectivity checker of the engine.
package com.calravik.retail.android.internal.a.f;

import android.content.Context;
import com.calravik.retail.android.internal.a.s;

public class l_2 implements s {
    public final Context context;

    public l_2(Context context) {
        this.context = context;
    }
}
