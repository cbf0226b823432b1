/*
 * Keeps the notification video player's shared state in static fields (the current player, a list
 * of known players and a playing flag), which VideoViewService and AudioManagerService read and
 * change. handle maps an action string to starting or stopping VideoViewService or to refreshing
 * its notification, and handleNotification builds that notification from the current player's
 * state, URI, thumbnail and file name. setPlayer has to run before any path that calls getPlayer,
 * because the notification, the service actions and the call listener all dereference it.
 * Notification id 101 and channel id "VideoViewChannelId" are shared with VideoViewService.
 */
package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;

import java.util.ArrayList;

/*
 * This class is responsible for handling media player closed/destroyed events
 * And to provide notification service to ensure that its destroyed even if user,
 * goes to other activity or when app is terminated.
 * Also Public Handlers are provided to dis-engage VideoViewService
 * */
public class VideoViewServiceHandler {
    public static final String LOG_TAG = "VideoViewServiceHandler";
    /**
     * Player that the notification, play/pause toggling and the call and focus handling act on; it
     * stays null until setPlayer is called.
     */
    public static AlvavexMediaPlayer mMediaPlayer;
    /**
     * Only grows: entries are added by setMediaPlayerList and nothing here removes them.
     */
    public static ArrayList<AlvavexMediaPlayer> mMediaPlayerList = new ArrayList<>();
    /**
     * Cleared by AudioManagerService when audio focus is lost, or by its one-second check when no
     * focus loss arrived.
     */
    public static boolean mIsVideoPlaying = false;

    public static ArrayList<AlvavexMediaPlayer> getMediaPlayerList() {
        return mMediaPlayerList;
    }

    public static AlvavexMediaPlayer getPlayer(){
        return mMediaPlayer;
    }
    public static void setPlayer(AlvavexMediaPlayer mediaPlayer) {
        VideoViewServiceHandler.mMediaPlayer = mediaPlayer;
    }

    /**
     * Adds the player only if it is not already listed. When the list is empty, contains would be
     * false anyway, so both branches come down to adding when absent.
     */
    public static void setMediaPlayerList(AlvavexMediaPlayer mMediaPlayer) {
        if(getMediaPlayerList().size() > 0){
            if (!getMediaPlayerList().contains(mMediaPlayer)) {
                getMediaPlayerList().add(mMediaPlayer);
            }
        }else{
            getMediaPlayerList().add(mMediaPlayer);
        }
    }

    public static boolean isVideoPlaying() {
        return mIsVideoPlaying;
    }
    public static void setIsVideoPlaying(boolean mIsVideoPlaying) {
        VideoViewServiceHandler.mIsVideoPlaying = mIsVideoPlaying;
    }

    /**
     * Pauses each listed player that is playing, except those whose audio session id equals the
     * current player's. The match is by session id, not by reference. Example: current session 7,
     * listed sessions 7 and 9, so only the player with session 9 is paused.
     */
    public static void handleVideoAction(){
       if(getMediaPlayerList().size() > 0) {
           for (AlvavexMediaPlayer mp : getMediaPlayerList()) {
               if (getPlayer().getAudioSessionId() != mp.getAudioSessionId()) {
                   if (mp.isPlaying()) {
                       mp.pause();
                   }
               }
           }
       }
    }

    /*
     * To be called from anywhere from VideoView application modal, but mainly from
     * AlvaVexMediaPlayer.java
     * Makes use of Handle Video module for handling current media playing
     * */
    public static void startAudioManagerService(Context mContext){
        Intent intent = new Intent(mContext, AudioManagerService.class);

        // Uses job id 2. The service's onHandleWork is empty, so its focus request and call
        // listener are set up in its onCreate.
        AudioManagerService.enqueueWork(mContext, intent);
    }

    /*
     * To be called from anywhere from VideoView application modal, but mainly from
     * AlvaVexMediaPlayer.java
     * Makes use of Handle Video module for handling current media playing
     * */
    public static void handle(Context mContext ,String VideoViewAction){
        Intent intent = new Intent(mContext, VideoViewService.class);
        // The action must not be null, since a switch on a null String throws
        // NullPointerException; an unlisted action does nothing.
        switch (VideoViewAction){
            case "start_foreground_action":
                intent.setAction(VideoViewAction);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O a service started this way must call startForeground, which
                    // VideoViewService does in its start_foreground_action branch, including when
                    // building the notification fails.
                    mContext.startForegroundService(intent);
                } else {
                    mContext.startService(intent);
                }
                break;
            // Only redraws the notification from the player's current state; the toggling itself
            // happens in VideoViewService when the notification button sends play_pause_action.
            case "play_pause_action":
                NotificationManager notificationManager =
                        (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    notificationManager.notify(101, VideoViewServiceHandler.handleNotification(mContext).build());
                }catch (Throwable t){
                    t.printStackTrace();
                }
                break;
            case "stop_foreground_action":
                // Ends the service directly instead of sending it stop_foreground_action.
                mContext.stopService(intent);
                break;
        }
    }

    /**
     * Throws when the thumbnail cannot be extracted, and every caller shown catches Throwable
     * around build().
     */
    public static NotificationCompat.Builder handleNotification(Context mContext)throws Throwable{
        RemoteViews mViews = new RemoteViews(mContext.getPackageName(), R.layout.video_controller);
        RemoteViews bigViews = new RemoteViews(mContext.getPackageName(), R.layout.video_controller_expand);
        // Only the expanded layout gets the thumbnail.
        bigViews.setImageViewBitmap(R.id.notification_video_thumbnail,
                VideoViewServiceHandler.retrieveVideoFrameFromVideo(mContext));


        Intent mainIntent = new Intent(mContext, VideoViewService.class);
        mainIntent.setAction("main_action");
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0, so this PendingIntent is reused for the same intent.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(mContext, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent playPauseIntent = new Intent(mContext, VideoViewService.class);
        playPauseIntent.setAction("play_pause_action");
        // A tap delivers play_pause_action to VideoViewService.onStartCommand, which toggles the
        // player and re-posts notification 101.
        PendingIntent playPausePendingIntent = PendingIntent.getService(mContext, 0, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);
        mViews.setOnClickPendingIntent(R.id.notification_video_play,
                playPausePendingIntent);
        bigViews.setOnClickPendingIntent(R.id.notification_video_play,
                playPausePendingIntent);

        // The icon reflects the state at build time, showing pause while playing, so the
        // notification has to be rebuilt after each toggle to stay correct.
        if (VideoViewServiceHandler.getPlayer().isPlaying()) {
            mViews.setImageViewResource(R.id.notification_video_play, R.drawable.media_button_pause);
            bigViews.setImageViewResource(R.id.notification_video_play, R.drawable.media_button_pause);
        } else {
            mViews.setImageViewResource(R.id.notification_video_play, R.drawable.media_button_play);
            bigViews.setImageViewResource(R.id.notification_video_play, R.drawable.media_button_play);
        }

        // Null when the player has no URI or its path has no slash.
        mViews.setTextViewText(R.id.notification_video_name, VideoViewServiceHandler.getVideoFileName(VideoViewServiceHandler.getPlayer().getUri()));
        bigViews.setTextViewText(R.id.notification_video_name, VideoViewServiceHandler.getVideoFileName(VideoViewServiceHandler.getPlayer().getUri()));

        // Runs on every build; re-creating a channel with the same id does not add a second
        // channel.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createNotificationChannel(mContext);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "VideoViewChannelId");

        notificationBuilder.setSmallIcon(R.drawable.ic_movie);

        notificationBuilder.setCustomContentView(mViews);
        notificationBuilder.setCustomBigContentView(bigViews);

        // Ongoing, so the user cannot swipe the notification away while the service runs.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentIntent(mainPendingIntent);
        return notificationBuilder;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context mContext) {
        String name = "VideoViewChannel";
        String CHANNEL_ID = "VideoViewChannelId";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

    }

    /**
     * Takes the text after the last slash of the URI path, for example "/videos/clip.mp4" gives
     * cut 7 and "clip.mp4"; a null URI or a path without a slash gives null.
     */
    public static String getVideoFileName(Uri uriPath) {
        String fileName;
        if(null == uriPath) return null;
        String uri = uriPath.getPath();
        int cut = uri.lastIndexOf('/');
        if (cut != -1) {
            fileName = uri.substring(cut + 1);
        }else {
            fileName = null;
        }
        return fileName;
    }

    public static Bitmap retrieveVideoFrameFromVideo(Context mContext)throws Throwable{
        Bitmap bitmap;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try{
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(mContext, VideoViewServiceHandler.getPlayer().getUri());
            // The time is in microseconds, so this asks for the frame nearest to the very start;
            // OPTION_CLOSEST can return a non-key frame.
            bitmap = mediaMetadataRetriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception e) {
            e.printStackTrace();
            // Wraps any failure in a Throwable carrying the original message; the finally block
            // still releases the retriever.
            throw new Throwable("Exception in retrieveVideoFrameFromVideo(String videoPath)"
                    + e.getMessage());
        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    /**
     * True only when the retriever reports METADATA_KEY_HAS_VIDEO as "yes"; a null URI gives
     * false.
     */
    public static boolean checkIfVideo(Context context, Uri videoUri){
        if(null != videoUri) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // A failed setDataSource is only logged, and the metadata is still queried
                // afterwards.
                mmr.setDataSource(context, videoUri);
            } catch (IllegalArgumentException e) {
                LogUtils.e(LOG_TAG, "Unable to set data source for MediaMetaDataRetriever", e);
            } catch (SecurityException e) {
                LogUtils.e(LOG_TAG, "Unable to set data source for MediaMetaDataRetriever", e);
            }
            return "yes".equals(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
        }
        return false;
    }
}
