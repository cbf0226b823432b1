// Stand-in for a missing part of the bundled location SDK (com.calravik): device information of the engine.
package com.calravik.retail.android.internal.a.f;

import com.calravik.retail.android.internal.a.j_2;
import com.calravik.retail.android.internal.a.y;

public class g_2 implements com.calravik.retail.android.internal.a.g_2 {
    public final y session;
    public final j_2 settings;

    public g_2(y session, j_2 settings) {
        this.session = session;
        this.settings = settings;
    }

    @Override
    public String getDeviceId() {
        return session.getId();
    }
}
