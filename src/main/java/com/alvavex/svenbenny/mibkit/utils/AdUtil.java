/*
 * Runs a repeating rewarded-video cycle. showAd schedules a one-shot timer task after the
 * configured number of seconds, and the task posts to handler, which calls ShowRewardedAds. That
 * method loads an ad, shows it once loaded, and when the user closes it calls showAd again. All
 * state is static and showAd replaces any earlier timer, so at most one ad task is pending;
 * destroy cancels it and releases the ad.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.alvavex.svenbenny.mibkit.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Utils für Werbungsalgorithmus
 */
public class AdUtil {

    public static Timer timer = new Timer();   // timer fuer Werbung
    public static RewardedVideoAd rewardedVideoAd; // Rewarded Ads Object
    /**
     * Handler() binds to the Looper of the thread that first loads this class, so that thread
     * needs a Looper. Timer tasks run on a background thread, and posting here moves the ad call
     * onto the handler's thread.
     */
    public static Handler handler = new Handler(); // handler um die Werbung aus dem timer heraus zu zeigen

    /**
     * Zeigt rewarded ad
     */
    public static void ShowRewardedAds(Activity activity) {

        // Each call sets a fresh listener on the instance, replacing the previous one.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoAdLoaded() {
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                }
            }
            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {        //wenn werbung geschlossen wird, erzeuge neuen timer fuer neue Werbung.
                // This is the only place the cycle restarts. The failed-to-load callback is empty,
                // so a load failure ends the cycle until showAd is called again.
                showAd(activity);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        });
        rewardedVideoAd.loadAd(activity.getResources().getString(R.string.rewarded_adMob_ad_unit_id), new AdRequest.Builder().build());
    }

    /**
     * Zerstoert Instanz von Rewarded Video Ads
     */
    public static void destroy(Activity activity) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if(rewardedVideoAd != null){
            rewardedVideoAd.destroy(activity);
        }
    }

    /**
     * erzeugt timer und zeigt ad nach abgelaufener Zeit
     */
    public static void showAd(Activity activity){
        // A cancelled Timer cannot take new tasks, so the old one is dropped and a new one
        // created; this also discards any pending ad task.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        TimerTask timerAdTask = new TimerTask() {   // hier wird timer erzeugt, der nach 'adFrequencyCount' sekunden rewarded ad zeigt.
            @Override
            public void run() {
                handler.post(()->{
                    ShowRewardedAds(activity);
                });
            }
        };
        LoginPreferences loginPreferences = new LoginPreferences(activity.getApplicationContext());
        // The stored count is in seconds and schedule takes milliseconds: 30 becomes 30000 ms.
        timer.schedule(timerAdTask, loginPreferences.getAdFrequencyCount()*1000);
    }
}
