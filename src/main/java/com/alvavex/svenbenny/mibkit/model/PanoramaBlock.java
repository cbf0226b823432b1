/*
 * Holds the settings for a six-face cube panorama: image paths, field-of-view range, yaw and pitch
 * limits, start direction, inline or fullscreen type, and gyro options. These settings travel
 * through a Parcel via writeToParcel and readFromParcel. In inline mode getView builds a
 * PLManager, puts the images on the cube faces, applies the camera settings and adds a touch
 * listener that forwards drags or toggles gyro rotation. In any other mode it inflates a plain
 * layout, and a tap on it opens PanoramaActivity with this block bundled. The host's onPause,
 * onResume and onDestroy calls reach the manager only after an inline getView has created it.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.PanoramaActivity;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLManager;
import com.panoramagl.utils.PLUtils;

import java.util.ArrayList;
import java.util.List;

public class PanoramaBlock extends AbstractBlockItem
{
    /**
     * The constructor sets this to 6, but getView always reads list indices 0 to 5 whatever this
     * holds.
     */
    public int mNumOfAssets;

    /**
     * These are handed to the panorama camera in getView; the percentage setters map 0 to 100 onto
     * MIN_FOV to MAX_FOV.
     */
    public float mInitialFov, mMinimumFov, mMaximumFov;

    /**
     * Applied to the camera as floats in getView; the constructor stores 0 for each limit
     * directly, while the limit setters turn a 0 argument into -180 or 180.
     */
    public int mRotateX, mRotateY, mDownLimit, mUpLimit, mLeftLimit, mRightLimit;

    /**
     * getView builds an interactive panorama only for MEDIA_TYPE_INLINE and treats any other value
     * like MEDIA_TYPE_FULLSCREEN.
     */
    public int mPanormaType;

    public static final float MIN_FOV = 30.0f;


    public static final float MAX_FOV = 90.0f;

    public static final int MEDIA_TYPE_INLINE = 0;


    public static final int MEDIA_TYPE_FULLSCREEN = 1;

    public ArrayList<String> mImagePaths;

    /**
     * Set only by an inline getView and never parcelled; while null, the lifecycle methods do
     * nothing and a tap launches PanoramaActivity instead.
     */
    public PLManager mPLManager = null;

    /**
     * With mUseGyro set, mTapToActivateInline decides whether sensor rotation starts when the view
     * is built or is toggled by taps.
     */
    public boolean mTapToActivateInline, mUseGyro;

    public PanoramaBlock()
    {
        super();
        mNumOfAssets = 6;
        mInitialFov = 90;
        mMinimumFov = 30;
        mMaximumFov = 90;
        mRotateX = 0;
        mRotateY = 0;
        mDownLimit = 0;
        mUpLimit = 0;
        mLeftLimit = 0;
        mRightLimit = 0;
        mPanormaType = MEDIA_TYPE_INLINE;
        mImagePaths = new ArrayList<>();
        mPLManager = null;
        mTapToActivateInline = false;
        mUseGyro = false;
    }

    /**
     * readFromParcel assigns every parcelled field, so the no-argument defaults are not needed
     * here; mPLManager keeps its null initializer.
     */
    public PanoramaBlock(Parcel in)
    {
        super();
        readFromParcel(in);
    }

    public static final Parcelable.Creator<PanoramaBlock> CREATOR = new Parcelable.Creator<PanoramaBlock>()
    {
        @Override
        public PanoramaBlock createFromParcel(Parcel in)
        {
            return new PanoramaBlock(in);
        }

        @Override
        public PanoramaBlock[] newArray(int size)
        {
            return new PanoramaBlock[size];
        }
    };

    /**
     * Must read in exactly the order writeToParcel writes: Uri, asset count, three fov floats, six
     * ints, type, path list, then the two flag bytes.
     */
    private void readFromParcel(Parcel in)
    {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mNumOfAssets = in.readInt();
        mInitialFov = in.readFloat();
        mMinimumFov = in.readFloat();
        mMaximumFov = in.readFloat();
        mRotateX = in.readInt();
        mRotateY = in.readInt();
        mDownLimit = in.readInt();
        mUpLimit = in.readInt();
        mLeftLimit = in.readInt();
        mRightLimit = in.readInt();
        mPanormaType = in.readInt();
        mImagePaths = in.readArrayList(String.class.getClassLoader());
        mTapToActivateInline = in.readByte() > 0;
        mUseGyro = in.readByte() > 0;
    }

    public void addImagePath(String path)
    {
        mImagePaths.add(path);
    }

    public int getDownLimit()
    {
        return mDownLimit;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this block's paths.
     */
    public List<String> getImagePaths()
    {
        return mImagePaths;
    }

    public float getInitialFov()
    {
        return mInitialFov;
    }

    public int getLeftLimit()
    {
        return mLeftLimit;
    }

    public float getMaximumFov()
    {
        return mMaximumFov;
    }

    public float getMinimumFov()
    {
        return mMinimumFov;
    }

    public int getNumOfAssets()
    {
        return mNumOfAssets;
    }

    public int getPanormaType()
    {
        return mPanormaType;
    }

    public int getRightLimit()
    {
        return mRightLimit;
    }

    public int getRotateX()
    {
        return mRotateX;
    }

    public int getRotateY()
    {
        return mRotateY;
    }

    public int getUpLimit()
    {
        return mUpLimit;
    }

    @Override
    public View getView(final Context context)
    {
        View popupView;
        if(mPanormaType == MEDIA_TYPE_INLINE)
        {
            // Inline mode needs an Activity context; any other Context throws ClassCastException
            // at this cast.
            mPLManager = new PLManager((Activity)context);
            mPLManager.setContentView(R.layout.panorama);

            mPLManager.onCreate();

            final PLCubicPanorama panorama = new PLCubicPanorama();
            // Images load only when the list holds 1 to 6 paths; an empty or longer list leaves
            // the cube without face images. With fewer than six paths a get call throws, and the
            // catch prints it, so that face and the later ones in this sequence stay unset.
            if(mImagePaths.size() > 0 && mImagePaths.size() < 7)
            {
                try
                {
                    // Image order in the list differs from the cube face order
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths
                            .get(0)), false), 0);
                    // Faces get list index 0 to face 0, 2 to 1, 3 to 2, 1 to 3, 4 to 4 and 5 to 5,
                    // so the second path in the list lands on face 3.
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths
                            .get(2)), false), 1);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths
                            .get(3)), false), 2);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths
                            .get(1)), false), 3);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths
                            .get(4)), false), 4);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths
                            .get(5)), false), 5);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            // Camera settings apply whether or not the images loaded; for example, a left limit of
            // -180 becomes a yaw minimum of -180.0.
            panorama.getCamera().setFov(mInitialFov);
            panorama.getCamera().setFovMax(mMaximumFov);
            panorama.getCamera().setFovMin(mMinimumFov);
            panorama.getCamera().setYawMax(mRightLimit * 1.0f);
            panorama.getCamera().setYawMin(mLeftLimit * 1.0f);
            panorama.getCamera().setPitchMin(mDownLimit * 1.0f);
            panorama.getCamera().setPitchMax(mUpLimit * 1.0f);
            // mRotateY is passed first and mRotateX second, both for the initial direction and for
            // the current one.
            panorama.getCamera().setInitialLookAt(mRotateY, mRotateX);
            panorama.getCamera().lookAt(mRotateY, mRotateX);

            mPLManager.setPanorama(panorama);

            // Gyro starts immediately only when tap-to-activate is off; with the tap option the
            // first tap starts it. Without the tap option the touch listener returns false.
            if(mUseGyro && !mTapToActivateInline)
                mPLManager.startSensorialRotation();

            popupView = mPLManager.getView();
        }
        else
        {
            // No manager is made here, so mPLManager stays null and the listener below opens the
            // fullscreen activity on release.
            popupView = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.panorama, null);
        }


        // Inside the anonymous listener, this means the listener, so the block is captured here
        // for createBundle.
        final PanoramaBlock b = this;
        popupView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // This checks the field at touch time rather than which branch built the view.
                if(mPLManager != null)
                {
                    // Stops scrolling parents from taking over the gesture, so drags reach the
                    // panorama.
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    // With no gyro, every event goes to the manager for drag rotation. With gyro
                    // and tap-to-activate, all events are consumed and each release toggles
                    // rotation. With gyro but no tap option, false is returned.
                    if(!mUseGyro)
                        return mPLManager.onTouchEvent(event);
                    else if(mTapToActivateInline)
                    {
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            // An inactive sensor rotation is started and an active one stopped, so
                            // successive taps switch it on and off.
                            if(!mPLManager.isValidForSensorialRotation())
                                mPLManager.startSensorialRotation();
                            else
                                mPLManager.stopSensorialRotation();
                        }
                        else
                            return true;
                        return true;
                    }
                    else
                        return false;
                }
                else
                {
                    // Returning true for ACTION_DOWN and other non-release events keeps the
                    // gesture coming to this view until ACTION_UP, which opens PanoramaActivity.
                    if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        Intent i = new Intent(context, PanoramaActivity.class);
                        i.putExtras(PanoramaActivity.createBundle(b));
                        try
                        {
                            context.startActivity(i);
                        }
                        catch(Exception ex)
                        {
                            // If the activity fails to start, the error is logged and the release
                            // still returns false.
                            Log.e("a", "onTouch: ", ex);
                        }
                    }
                    else
                        return true;
                }

                return false;
            }

        });

        return popupView;
    }

    public boolean isTapToActivateInline()
    {
        return mTapToActivateInline;
    }

    public boolean isUseGyro()
    {
        return mUseGyro;
    }

    /**
     * This and onPause and onResume do nothing in fullscreen mode or before getView has run.
     */
    public void onDestroy()
    {
        if(mPLManager != null)
            mPLManager.onDestroy();
    }

    public void onPause()
    {
        if(mPLManager != null)
            mPLManager.onPause();
    }

    public void onResume()
    {
        if(mPLManager != null)
            mPLManager.onResume();
    }

    /**
     * A 0 argument becomes -180; any other value is stored unchanged, so -45 stays -45.
     */
    public void setDownLimit(int downLimit)
    {
        if(downLimit == 0)
            mDownLimit = -180;
        else
            mDownLimit = downLimit;
    }

    public void setInitialFov(float initialFov)
    {
        mInitialFov = initialFov;
    }

    /**
     * Maps a percentage to degrees: 50 gives 30 + 0.5 * 60 = 60, 0 gives 30 and 100 gives 90.
     * There is no clamping, so 150 gives 120.
     */
    public void setInitialFovPercentage(float initialFov)
    {
        mInitialFov = MIN_FOV + ((initialFov * 0.01f) * (MAX_FOV - MIN_FOV));
    }

    public void setLeftLimit(int leftLimit)
    {
        if(leftLimit == 0)
            mLeftLimit = -180;
        else
            mLeftLimit = leftLimit;
    }

    public void setMaximumFov(float maximumFov)
    {
        mMaximumFov = maximumFov;
    }

    public void setMaximumFovPercentage(float maximumFov)
    {
        mMaximumFov = MIN_FOV + ((maximumFov * 0.01f) * (MAX_FOV - MIN_FOV));
    }

    /**
     * Takes an int, which widens to the float field.
     */
    public void setMinimumFov(int minimumFov)
    {
        mMinimumFov = minimumFov;
    }

    public void setMinimumFovPercentage(int minimumFov)
    {
        mMinimumFov = MIN_FOV + ((minimumFov * 0.01f) * (MAX_FOV - MIN_FOV));
    }

    public void setNumOfAssets(int numOfAssets)
    {
        mNumOfAssets = numOfAssets;
    }

    public void setPanormaType(int panoramaType)
    {
        mPanormaType = panoramaType;
    }

    /**
     * A 0 argument becomes 180, the opposite of setLeftLimit's -180.
     */
    public void setRightLimit(int rightLimit)
    {
        if(rightLimit == 0)
            mRightLimit = 180;
        else
            mRightLimit = rightLimit;
    }

    public void setRotateX(int rotateX)
    {
        mRotateX = rotateX;
    }

    public void setRotateY(int rotateY)
    {
        mRotateY = rotateY;
    }

    public void setTapToActivateInline(boolean tapToActivateInline)
    {
        mTapToActivateInline = tapToActivateInline;
    }

    /**
     * A 0 argument becomes 180, the opposite of setDownLimit's -180.
     */
    public void setUpLimit(int upLimit)
    {
        if(upLimit == 0)
            mUpLimit = 180;
        else
            mUpLimit = upLimit;
    }

    public void setUseGyro(boolean useGyro)
    {
        mUseGyro = useGyro;
    }

    /**
     * The manager is not written, so a block read back from a parcel needs getView again to show a
     * live panorama.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(mUri, flags);
        dest.writeInt(mNumOfAssets);
        dest.writeFloat(mInitialFov);
        dest.writeFloat(mMinimumFov);
        dest.writeFloat(mMaximumFov);
        dest.writeInt(mRotateX);
        dest.writeInt(mRotateY);
        dest.writeInt(mDownLimit);
        dest.writeInt(mUpLimit);
        dest.writeInt(mLeftLimit);
        dest.writeInt(mRightLimit);
        dest.writeInt(mPanormaType);
        dest.writeList(mImagePaths);
        dest.writeByte((byte)(mTapToActivateInline ? 1 : 0));
        dest.writeByte((byte)(mUseGyro ? 1 : 0));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
