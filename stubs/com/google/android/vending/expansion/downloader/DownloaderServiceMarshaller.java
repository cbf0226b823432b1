// Stand-in for the Google Play APK expansion downloader library (play-apk-expansion), which no
// registry serves. Only the members the app calls; nothing is downloaded.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller {
    public static IDownloaderService CreateProxy(Messenger msg) {
        // Every request is dropped; the real proxy sends each to the service's Messenger.
        return new IDownloaderService() {
            @Override
            public void requestAbortDownload() {
            }

            @Override
            public void requestPauseDownload() {
            }

            @Override
            public void requestContinueDownload() {
            }

            @Override
            public void setDownloadFlags(int flags) {
            }

            @Override
            public void requestDownloadStatus() {
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
            }
        };
    }
}
