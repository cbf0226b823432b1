// Stand-in for a missing part of the bundled location SDK (com.calravik): pending intents for the engine's background service.
package com.calravik.retail.android.internal.a.f;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.calravik.retail.android.internal.a.r;

public class k_2 implements r {
    public final Context context;

    public k_2(Context context) {
        this.context = context;
    }

    @Override
    public PendingIntent create(int requestCode, Intent intent, int flags) {
        return PendingIntent.getService(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
