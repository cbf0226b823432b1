/*
 * Runnable that marks an interstitial with a(true), tells its listener it is expiring, then
 * dismisses and clears whatever alert dialog the controller's holder currently keeps.
 */
package app.adcolony.bridge;

import android.app.AlertDialog;

import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;

import lib.ads.common.util.helpers.SdkHelper;

public class InterstitialExpiryTask implements Runnable {

    public final AdColonyInterstitial interstitial;
    public final AdColonyInterstitialListener listener;

    public InterstitialExpiryTask(NativeAdRegistry registry, AdColonyInterstitial interstitial, AdColonyInterstitialListener listener) {
        this.interstitial = interstitial;
        this.listener = listener;
    }

    @Override
    public void run() {
        interstitial.a(true);
        listener.onExpiring(interstitial);
        AlertDialogHolder ad = SdkHelper.getController().getAlertDialogHolder();
        AlertDialog dialog = ad.dialog;
        // The holder's dialog is null when none is kept; its reference is cleared after dismissal
        // so the holder no longer points at a closed dialog.
        if (dialog != null) {
            dialog.dismiss();
            ad.dialog = null;
        }
    }

}
