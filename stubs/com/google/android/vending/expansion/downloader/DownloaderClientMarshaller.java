// Stand-in for the Google Play APK expansion downloader library (play-apk-expansion), which no
// registry serves. Only the members the app calls; nothing is downloaded.
// As in the library, a first run needs a licence (LVL) check before any expansion download; the
// licence server (stand-in) always refuses, so a connected client hears STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        // Always asks for a licence check, whatever files exist; the real method returns
        // NO_DOWNLOAD_REQUIRED once the files are complete.
        return LVL_CHECK_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient itf, Class<?> downloaderService) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                // Never calls onServiceConnected; the real stub does once bound to the service.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        itf.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
                    }
                });
            }

            @Override
            public void disconnect(Context c) {
            }
        };
    }
}
