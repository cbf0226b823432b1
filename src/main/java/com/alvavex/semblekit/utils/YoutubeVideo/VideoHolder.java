/*
 * A frame that holds a centered SurfaceView and sizes it to fit the video's aspect ratio inside
 * its own bounds. setVideoSize and any layout change both go through resizeSurfaceView. Sizing
 * waits until both video dimensions are non-zero. The playback controller is created on first
 * request and anchored to this view, and touches then toggle it between shown and hidden.
 */
package com.alvavex.semblekit.utils.YoutubeVideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class VideoHolder extends FrameLayout {
    
    public SurfaceView mSurfaceView;
    public int mVideoWidth;
    public int mVideoHeight;
    
    /**
     * Stays null until getVideoController runs for the first time.
     */
    public VideoController mVideoController;
    
    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public VideoController getVideoController() {
        if(mVideoController == null) {
            mVideoController = new VideoController(this.getContext());
            mVideoController.setAnchorView(this);
        }
        return mVideoController;
    }

    public VideoHolder(Context context) {
        this(context, null);
    }

    public VideoHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    
    /**
     * Example: a 1000x500 layout and a 1920x1080 video give 0.52 > 0.46, so the width becomes 500
     * × 1.78 ≈ 888 and the height stays 500. Only one dimension is changed, so the result fits
     * inside the layout.
     */
    private FrameLayout.LayoutParams calculateVideoLayout(int layoutWidth, int layoutHeight, int videoWidth, int videoHeight){
        LayoutParams params = new LayoutParams(layoutWidth, layoutHeight);
        params.gravity = Gravity.CENTER;
        
        float videoRatio = (float)videoWidth/(float)videoHeight;
        
        // 如果layout比較长就以高度为主等比例resize宽度，反之则以宽度为主
        if((float)layoutWidth/(float)videoWidth > (float)layoutHeight/(float)videoHeight) { 
            params.width = (int)(layoutHeight * videoRatio);
        }else{
            params.height = (int)(layoutWidth / videoRatio);
        }
        
        return params;
    }

    private void initView() {
        mSurfaceView = new SurfaceView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mSurfaceView.setLayoutParams(params);
        addView(mSurfaceView);
    }

    private void resizeSurfaceView() {
        // Skips sizing until a video size is known, so the ratio never divides by zero.
        if(mVideoHeight != 0 && mVideoWidth != 0) {
            FrameLayout.LayoutParams params = calculateVideoLayout(getWidth(), getHeight(), mVideoWidth, mVideoHeight);
            
            // Changes the existing params instead of replacing them, which keeps their CENTER
            // gravity.
            FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
            
            oldParams.width = params.width;
            oldParams.height = params.height;
            
            mSurfaceView.setLayoutParams(oldParams);
        }
    }
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Sizing is redone only when the bounds changed, which covers a video size set before the
        // first layout measured this view.
        if(changed) {
            resizeSurfaceView();
        }
    }
    
    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        resizeSurfaceView();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before getVideoController is called there is no controller, and no player to control.
        if (mVideoController == null) {
            return false;
        }
        // Each touch flips the controller's visibility, and false is still returned, so the event
        // is not consumed.
        if(mVideoController.isShowing()){
            mVideoController.hide();
        }else {
            mVideoController.show();
        }
        return false;
    }
}
