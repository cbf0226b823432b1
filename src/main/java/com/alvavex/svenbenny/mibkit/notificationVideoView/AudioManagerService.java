package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.JobIntentService;

import java.util.concurrent.TimeUnit;

/**
 * This JobIntentService is responsible for handling media player AudioManager related classes.
 * It is responsible for managing audioFocus changes and receives phone call callback.
 */
public class AudioManagerService extends JobIntentService {
    /**
     * Main-thread handler used only for the one-second focus check posted from onCreate.
     */
    public final Handler handler = new Handler();
    /**
     * Set only when this service paused the player for a call, so the idle state resumes only
     * playback it paused itself.
     */
    public boolean isCallIdle = false;
    /**
     * Unique job ID for this service.
     */
    public static final int JOB_ID = 2;

    /**
     * Set once a focus loss arrives; if still false after the delayed check, the video-playing
     * flag is cleared.
     */
    public boolean handleFocus = false;
    /**
     * Focus and call-state listeners from the latest creation, replaced on each new creation.
     */
    private static AudioManager.OnAudioFocusChangeListener focusListener;
    private static PhoneStateListener callListener;
    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, AudioManagerService.class, JOB_ID, work);
    }

    /**
     * No queued work is processed; the focus and call-state listeners are registered in onCreate.
     */
    @Override
    public void onHandleWork(Intent intent) {

    }

    /*
     * Called when audio focus is lost: clears the video playing flag if it is set,
     * otherwise pauses the current player.
     * */
    private void handleVideoPlayback(){
        // Marks that a focus change did arrive, so the delayed check in onCreate leaves the
        // playing flag alone.
        handleFocus = true;
        // When the flag is set, only the flag is cleared and the player is not paused; pausing
        // happens only when the flag is already false.
        if(VideoViewServiceHandler.isVideoPlaying()) {
            VideoViewServiceHandler.setIsVideoPlaying(false);
        }else {
            if(VideoViewServiceHandler.getPlayer().isPlaying())
                VideoViewServiceHandler.getPlayer().pause();
        }
    }

    /*
     * Requests audio focus for the media output and listens to the call state,
     * so playback pauses on focus loss or during calls.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if(focusListener != null){
            audioManager.abandonAudioFocus(focusListener);
        }
        focusListener = focusChange -> {
            // Only permanent loss is handled; transient losses and ducking leave playback running.
            if(focusChange == AudioManager.AUDIOFOCUS_LOSS){
                handleVideoPlayback();
            }
        };
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Pause media
                    if(VideoViewServiceHandler.getPlayer().isPlaying()) {
                        VideoViewServiceHandler.getPlayer().pause();
                        isCallIdle = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // Position is truncated to whole seconds, so a player still under 1000 ms
                    // reads as 0 and will not be restarted.
                    long timeElapsed = TimeUnit.MILLISECONDS.toSeconds(VideoViewServiceHandler.getPlayer().getCurrentPosition());
                    //Play media
                    if(isCallIdle && timeElapsed > 0) {
                        // Resumes only if a ringing or off-hook state paused the player and
                        // playback had got past the first second.
                        VideoViewServiceHandler.getPlayer().start();
                        isCallIdle = false;
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is dialing, active or on hold
                    if(VideoViewServiceHandler.getPlayer().isPlaying()) {
                        VideoViewServiceHandler.getPlayer().pause();
                        isCallIdle = true;
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // The call-state listener is registered only when the telephony service is available;
        // focus handling still applies without it.
        if(mTelephonyManager != null){
            if(callListener != null){
                mTelephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
            }
            callListener = phoneStateListener;
            mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        /**
         * The purpose is test and verify if the focus change will take place.
         * If not we consider this to always be true
         */
        handler.postDelayed(() -> {
            // If no focus loss came within 1000 ms, the playing flag is cleared anyway.
            if(!handleFocus){
                VideoViewServiceHandler.setIsVideoPlaying(false);
            }
        }, 1000);
    }
}
