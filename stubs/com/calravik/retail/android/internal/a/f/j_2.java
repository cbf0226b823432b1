// Stand-in for a missing part of the bundled location SDK (com.calravik): notification display of the engine.
package com.calravik.retail.android.internal.a.f;

import android.app.NotificationManager;
import android.content.Context;
import com.calravik.retail.android.internal.a.o;
import com.calravik.retail.android.internal.a.r;

public class j_2 implements o {
    public final Context context;
    public final NotificationManager notificationManager;
    public final r pendingIntents;

    public j_2(Context context, NotificationManager notificationManager, r pendingIntents) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.pendingIntents = pendingIntents;
    }
}
