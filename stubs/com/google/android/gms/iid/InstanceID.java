// Stand-in for Google Play services Instance ID (play-services-iid, not served): a token
// service that never issues a token.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import java.io.IOException;

public class InstanceID {
    private static InstanceID sInstance;

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID();
        }
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Always throws; the real call returns a token when Play services answer.
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    public String getId() {
        return "";
    }
}
