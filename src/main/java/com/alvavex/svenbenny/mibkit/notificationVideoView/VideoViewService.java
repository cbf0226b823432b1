package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/*
 * It not meant to be access outside VideoViewServiceHandler
 * Intent for VideoView ( Media Video Viewing) device notification
 * If it needs to be accessed from outside Video Module
 * make use of VideoViewServiceHandler static handle
 * */
public class VideoViewService extends Service {
    public static String LOG_TAG = "VideoViewService";
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // getAction() must be non-null; a start intent without an action throws here.
        switch (intent.getAction()){
            case "start_foreground_action":
                try {
                    // The id 101 is shared with the notify calls, so later updates replace this
                    // foreground notification. Failures while building it are only printed, so the
                    // service then runs without calling startForeground.
                    startForeground(101, VideoViewServiceHandler.handleNotification(this).build());
                }catch (Throwable t){
                    t.printStackTrace();
                }
                // Focus and call handling start only with the foreground action.
                VideoViewServiceHandler.startAudioManagerService(this);

                break;
            case "play_pause_action":
                if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                    VideoViewServiceHandler.getPlayer().pause();
                } else {
                    VideoViewServiceHandler.getPlayer().start();
                }
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    // Rebuilt after toggling so the button icon matches the new player state.
                    notificationManager.notify(101, VideoViewServiceHandler.handleNotification(this).build());
                }catch (Throwable t){
                    t.printStackTrace();
                }
                break;
            case "stop_foreground_action":
                stopForeground(true);
                stopSelf();
                break;
        }

        // Sticky, so the system may restart the service after killing it.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
