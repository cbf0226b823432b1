// Stand-in for a missing part of the bundled location SDK (com.calravik): creates service pending intents.
package com.calravik.retail.android.internal.platform;

import android.app.PendingIntent;
import android.content.Intent;

public interface PendingIntentFactory {
    PendingIntent create(int requestCode, Intent intent, int flags);
}
