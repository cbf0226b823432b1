/*
 * Switches fullscreen on and off for one anchor view by setting its system UI visibility flags and
 * the window's FLAG_FULLSCREEN together. setup must be called first: it keeps the layout stable
 * behind the bars and installs a listener that updates mVisible when the system shows the bars by
 * itself. hide and show write the whole flag set each time, so the last call wins, and isVisible
 * reports the tracked state.
 */
package com.alvavex.svenbenny.applib.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows and hides the system bars (status and navigation) over the reader. The action bar is
 * the activity's own business. Flags: {@link #FLAG_HIDE_NAVIGATION} also hides the navigation bar.
 */
public class SystemUiHider {

    /** Also hide the navigation bar, not only the status bar. */
    public static final int FLAG_HIDE_NAVIGATION = 0x2;

    private final Activity mActivity;
    private final View mAnchorView;
    private final int mFlags;
    private boolean mVisible = true;

    protected SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    /**
     * Lays the content out behind the bars and follows visibility changes the system makes.
     */
    public void setup() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Visible means the status bar is not hidden, so a swipe that brings the bars back
                // clears SYSTEM_UI_FLAG_FULLSCREEN and sets mVisible to true.
                mVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
            }
        });
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void hide() {
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        // When the 0x2 bit is in mFlags, the navigation bar is hidden as well and the layout
        // extends under it.
        if ((mFlags & FLAG_HIDE_NAVIGATION) != 0) {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        mAnchorView.setSystemUiVisibility(visibility);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mVisible = false;
    }

    public void show() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mVisible = true;
    }
}
