/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import java.util.Map;

/** A banner view; it stays empty, as no ad is ever served. */
public class AdMarvelView extends LinearLayout {

    public interface AdMarvelViewListener {
        void onReceiveAd(AdMarvelView adMarvelView);

        void onRequestAd(AdMarvelView adMarvelView);

        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onClose(AdMarvelView adMarvelView);

        void onClickAd(AdMarvelView adMarvelView, String clickUrl);

        void onAdUnloaded(AdMarvelView adMarvelView);

        void onExpand(AdMarvelView adMarvelView);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdMarvelViewListener mListener;
    private int mTextBorderColor;
    private int mTextFontColor;
    private int mTextBackgroundColor;

    public AdMarvelView(Context context, int adSize) {
        super(context);
    }

    public void setListener(AdMarvelViewListener listener) {
        mListener = listener;
    }

    /** No ad is served: the listener hears of the request and then of its failure. */
    @SuppressWarnings("rawtypes")
    public void requestNewAd(Map targetParams, String partnerId, String siteId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRequestAd(AdMarvelView.this);
                    mListener.onFailedToReceiveAd(AdMarvelView.this, 204, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                }
            }
        });
    }

    public void setTextBorderColor(int color) {
        mTextBorderColor = color;
    }

    public void setTextFontColor(int color) {
        mTextFontColor = color;
    }

    public void setTextBackgroundColor(int color) {
        mTextBackgroundColor = color;
    }

    public void focus() {
        requestFocus();
    }

    /**
     * Pause and resume do nothing in this stub, unlike the SDK, which pauses and resumes the
     * banner's ad with the activity.
     */
    public void pause(Activity activity) {
    }

    public void resume(Activity activity) {
    }

    public void destroy() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
