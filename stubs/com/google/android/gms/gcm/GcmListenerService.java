// Stand-in for Google Cloud Messaging's listener service (play-services-gcm, not served by the
// registry): a plain service; messages arrive only through onMessageReceived calls.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
