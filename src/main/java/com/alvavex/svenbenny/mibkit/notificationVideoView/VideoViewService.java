package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.alvavex.svenbenny.mibkit.R;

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
        // A sticky restart passes a null intent; there is nothing to resume, so stop.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // getAction() must be non-null; a start intent without an action throws here.
        switch (intent.getAction()){
            case "start_foreground_action":
                try {
                    // The id 101 is shared with the notify calls, so later updates replace this
                    // foreground notification. Failures while building it are printed, and the service
                    // goes foreground with a plain notification only to stop at once, as a service
                    // started with startForegroundService must call startForeground even then.
                    startForeground(101, VideoViewServiceHandler.handleNotification(this).build());
                }catch (Throwable t){
                    t.printStackTrace();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        VideoViewServiceHandler.createNotificationChannel(this);
                    }
                    startForeground(101, new NotificationCompat.Builder(this, "VideoViewChannelId")
                            .setSmallIcon(R.drawable.ic_movie).build());
                    stopForeground(true);
                    stopSelf();
                    return Service.START_NOT_STICKY;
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
