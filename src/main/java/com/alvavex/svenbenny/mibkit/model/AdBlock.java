/*
 * A parcelable block that builds a banner ad view for one of two ad networks, chosen by mType, and
 * forwards lifecycle calls to that view. Only mType, mAdKey and mParameters survive parceling; the
 * view, activity and size fields are filled only when getView runs. getView must therefore come
 * before onResume, onPause or onDestroy, which otherwise find null views and do nothing. Each of
 * these methods needs mType to be non-null. For the Google view, the ad size is only known after
 * the first layout, so the request is sent from a one-time layout listener.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;

import java.util.HashMap;
import java.util.Map;

public class AdBlock extends AbstractBlockItem {

    public String mType = null;
    public String mAdKey=null;
    public String mParameters=null;

    public AdMarvelView mAdMarvelView;
    public String[] mBannerId;
    public String mAppVersion = "1.0";
    public Activity mActivity;
    public Map<String, Object> mTargetParams;

    public PublisherAdView mAdView;

    public int mAdViewWidth;
    public int mAdViewHeight;
    public PublisherAdRequest mAdRequest;

    /**
     * Rebuilds blocks through the Parcel constructor, so any field written in writeToParcel must
     * also be read in readFromParcel.
     */
    public static final Parcelable.Creator<AdBlock> CREATOR =  new Parcelable.Creator(){
        @Override
        public Object createFromParcel(Parcel source) {
            return new AdBlock(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new AdBlock[size];
        }
    };

    public String getAdKey() {
        return mAdKey;
    }

    public String getParameters() {
        return mParameters;
    }

    public String getType() {
        return mType;
    }

    public void setAdKey(String _adKey) {
        mAdKey = _adKey;
    }

    public void setParameters(String _params) {
        mParameters = _params;
    }

    public void setType(String _type) {
        mType = _type;
    }

    /**
     * Reads the strings in the same order writeToParcel writes them; changing one order without
     * the other would swap type, key and parameters.
     */
    private void readFromParcel(Parcel in){
        mType = in.readString();
        mAdKey = in.readString();
        mParameters = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mAdKey);
        dest.writeString(mParameters);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AdBlock(){
        super();
    }

    public AdBlock(Parcel in) {
        super();
        readFromParcel(in);

    }

    @Override
    public View getView(Context context) {
        View v = null;
            // The context must be an Activity or the cast throws, and a type other than the two
            // handled returns null.
            mActivity = (Activity) context;
            if (mType.equals("admarvel")) {
                // Expects a key=value string and uses the part after the first "=": "a=b" gives
                // bannerId "b", while text with no "=" throws ArrayIndexOutOfBoundsException.
                mBannerId = mParameters.split("=");
                v = initAdMarvelBannerAds(mActivity, mAdKey, mBannerId[1]);
            } else if (mType.equals("googleadmob")) {
                v = initGoogleDoubleClickBannerAds(mActivity, mAdKey);
            }
        return v;
    }

    private View initAdMarvelBannerAds(final Activity mActivity, String appID, String bannerID) {

        try {
            // If the package lookup fails, mAppVersion keeps its earlier value, which starts as
            // "1.0".
            mAppVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        HashMap<String, Object> initParm = new HashMap<>();
        // The SDK is initialized with an empty parameter map before the view is created.
        AdMarvelUtils.initialize(mActivity, initParm);
        mAdMarvelView = new AdMarvelView(mActivity, AdSize.HEIGHT_AUTO);
        mAdMarvelView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        try {
            mAppVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mTargetParams = new HashMap<String, Object>();
        // The version found above goes out with the ad request as targeting under APP_VERSION.
        mTargetParams.put("APP_VERSION", mAppVersion);

        mAdMarvelView.requestNewAd(mTargetParams, appID, bannerID);

        return mAdMarvelView;
    }

    /**
     * The null checks cover blocks whose getView was never called, or whose type did not create
     * that view.
     */
    public void onResume() {
        if (mType.equals("admarvel")) {
            if (null != mAdMarvelView) {
                mAdMarvelView.resume(mActivity);
            }
        } else if (mType.equals("googleadmob")) {
            if (null != mAdView) {
                mAdView.resume();
            }
        }
    }


    private View initGoogleDoubleClickBannerAds(final Activity mActivity, final String adMobAddKey) {
        mAdView = new PublisherAdView(mActivity);

        mAdView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Converts measured pixels to density-independent units, truncating: 1080 px at
                // density 3.0 gives 360.
                mAdViewWidth = (int) (mAdView.getWidth() / Resources.getSystem().getDisplayMetrics().density);
                mAdViewHeight = (int) (mAdView.getHeight() / Resources.getSystem().getDisplayMetrics().density);

                com.google.android.gms.ads.AdSize adSize = new com.google.android.gms.ads.AdSize(mAdViewWidth, mAdViewHeight);
                mAdView.setAdSizes(adSize);
                mAdView.setAdUnitId(adMobAddKey);

                // Initiate a generic request to load it with an ad.
                mAdRequest = new PublisherAdRequest.Builder().build();

                // The ad unit id and size must be set before loadAd.
                mAdView.loadAd(mAdRequest);

                // Removing the listener makes the request happen once; without it every later
                // layout pass would load another ad.
                mAdView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        // Each click passes an AppEvents, carrying the id looked up for "Ad click", to insertInDB.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                AppEvents event = new AppEvents();
                event.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("Ad click"));
                PushEventInDB.getInstance().insertInDB(mActivity, event);
            }
        });
        return mAdView;
    }

    /**
     * Pauses only the view that matches mType, and only if getView created it.
     */
    public void onPause() {
        if (mType.equals("admarvel")) {
            if (null != mAdMarvelView) {
                mAdMarvelView.pause(mActivity);
            }
        } else if (mType.equals("googleadmob")) {
            if (null != mAdView) {
                mAdView.pause();
            }
        }
    }

    /**
     * Destroys only the view that matches mType; the field still points to it afterwards.
     */
    public void onDestroy() {
        if (mType.equals("admarvel")) {
            if (null != mAdMarvelView) {
                mAdMarvelView.destroy();
            }
        } else if (mType.equals("googleadmob")) {
            if (null != mAdView) {
                mAdView.destroy();
            }
        }
    }
}
