/*
 * Builds a native ad view when run, registers it under its ad id, fills its text and thumbnail
 * from the payload JSON and calls setup. When NativeAdData is supplied a CustomNativeAdView is
 * built from it; otherwise an AdColonyNativeAdView tied to the listener is built, and only that
 * case reports onRequestFilled.
 */
package app.adcolony.bridge;

import android.app.Activity;

import com.adcolony.sdk.AdColonyNativeAdView;
import com.adcolony.sdk.AdColonyNativeAdViewListener;

import org.json.JSONObject;

import lib.ads.common.util.helpers.SdkHelper;

public class NativeAdLoader implements Runnable {
    public final NativeAdRegistry registry;
    public final Activity activity;
    public final AdMessage message;
    public final String adId;
    public final AdColonyNativeAdViewListener listener;
    public final JSONObject payload;
    public final NativeAdData nativeAdData;

    public NativeAdLoader(NativeAdRegistry registry, NativeAdData nativeAdData, Activity activity, AdMessage message, String adId, AdColonyNativeAdViewListener listener, JSONObject payload) {
        this.registry = registry;
        this.nativeAdData = nativeAdData;
        this.activity = activity;
        this.message = message;
        this.adId = adId;
        this.listener = listener;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Declared as CustomNativeAdView so both branches share the setter calls that follow.
        CustomNativeAdView view = null;
        if (nativeAdData != null) {
            view = new CustomNativeAdView(activity, message, nativeAdData);
            // The view is put into the registry's nativeAdViews under adId before any of its
            // fields are set.
            registry.nativeAdViews.put(adId, view);
        } else {
            view = new AdColonyNativeAdView(activity, message, listener);
            registry.nativeAdViews.put(adId, view);
        }
        // Each field is read from the payload by its key (name, title, description,
        // thumb_filepath), and setup runs only after all four are set.
        view.setAdvertiserName(SdkHelper.getString(payload, "name"));
        view.setTitle(SdkHelper.getString(payload, "title"));
        view.setDescription(SdkHelper.getString(payload, "description"));
        view.setImageFilepath(SdkHelper.getString(payload, "thumb_filepath"));
        view.setup();
        // Only views created for the public listener report the fill back
        if (nativeAdData == null) {
            listener.onRequestFilled((AdColonyNativeAdView) view);
        }

    }

}
