// Plain stand-in for the PanoramaGL library (a 3D panorama renderer, not served by the
// registry): instead of a 3D view it shows the panorama's front face as a flat image inside the
// given layout. Sensor rotation is only recorded.
package com.panoramagl;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PLManager {
    private final Activity mActivity;
    private int mLayoutId;
    private ViewGroup mView;
    private ImageView mImageView;
    private PLIPanorama mPanorama;
    private boolean mSensorialRotation;

    public PLManager(Activity activity) {
        mActivity = activity;
    }

    public void setContentView(int layoutId) {
        mLayoutId = layoutId;
    }

    public void onCreate() {
        View root = mLayoutId != 0 ? LayoutInflater.from(mActivity).inflate(mLayoutId, null) : null;
        if (root instanceof ViewGroup) {
            mView = (ViewGroup) root;
        } else {
            mView = new FrameLayout(mActivity);
        }
        mImageView = new ImageView(mActivity);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mView.addView(mImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setPanorama(PLIPanorama panorama) {
        mPanorama = panorama;
        if (mImageView != null && panorama instanceof PLCubicPanorama) {
            PLImage front = ((PLCubicPanorama) panorama).getImage(0);
            mImageView.setImageBitmap(front != null ? front.getBitmap() : null);
        }
    }

    public PLIPanorama getPanorama() {
        return mPanorama;
    }

    public View getView() {
        if (mView == null) {
            onCreate();
        }
        return mView;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Claims every touch but turns nothing; PanoramaGL rotates the camera.
        return true;
    }

    public void startSensorialRotation() {
        mSensorialRotation = true;
    }

    public void stopSensorialRotation() {
        mSensorialRotation = false;
    }

    public boolean isValidForSensorialRotation() {
        return mSensorialRotation;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mSensorialRotation = false;
    }
}
