/*
 * Defers the filled-request notification: when run, it passes the stored interstitial to the
 * listener's onRequestFilled, so the callback fires on whatever thread executes this task.
 */
package app.adcolony.bridge;

import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;

public class RequestFilledTask implements Runnable {
    public final AdColonyInterstitialListener listener;
    public final AdColonyInterstitial interstitial;

    public RequestFilledTask(NativeAdRegistry nativeAdRegistry, AdColonyInterstitialListener adColonyInterstitialListener, AdColonyInterstitial adColonyInterstitial) {
        this.listener = adColonyInterstitialListener;
        this.interstitial = adColonyInterstitial;
    }

    @Override
    public void run() {
        this.listener.onRequestFilled(this.interstitial);
    }
}
