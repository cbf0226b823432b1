// Stand-in for a missing part of the bundled location SDK (com.calravik): settings of the engine in SharedPreferences.
package com.calravik.retail.android.internal.a.f;

import android.content.Context;
import android.content.SharedPreferences;
import com.calravik.retail.android.internal.a.w;

public class m implements w {
    public final SharedPreferences preferences;

    public m(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public boolean b() {
        return preferences.getBoolean("debug", false);
    }
}
