// Stand-in for a missing part of the bundled location SDK (com.calravik): battery saver state of the engine.
package com.calravik.retail.android.internal.a.f;

import android.content.Context;
import android.os.PowerManager;
import com.calravik.retail.android.internal.a.a_2;

public class e_2 implements a_2 {
    public final Context context;

    public e_2(Context context) {
        this.context = context;
    }

    @Override
    public boolean isActive() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }
}
