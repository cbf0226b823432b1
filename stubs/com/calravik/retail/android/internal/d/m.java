// Stand-in for a missing part of the bundled location SDK (com.calravik): counts the app's receivers of the SDK's notification-open intent.
package com.calravik.retail.android.internal.d;

import android.content.Context;
import android.content.Intent;
import java.util.List;

public final class m {
    private m() {
    }

    public static String a(Context context, String name) {
        return context.getPackageName() + "." + name;
    }

    public static int a(Context context) {
        Intent intent = new Intent(a(context, "plot.OpenNotification"));
        intent.setPackage(context.getPackageName());
        List<?> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        return receivers == null ? 0 : receivers.size();
    }
}
