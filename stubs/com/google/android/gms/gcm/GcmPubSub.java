// Stand-in for Google Cloud Messaging's topic subscriptions (play-services-gcm, not served by
// the registry): subscribing fails as it does without Play services.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import java.io.IOException;

public class GcmPubSub {
    private static GcmPubSub sInstance;

    public static synchronized GcmPubSub getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmPubSub();
        }
        return sInstance;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        // Always throws; the real call subscribes when Play services answer.
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    public void unsubscribe(String registrationToken, String topic) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
