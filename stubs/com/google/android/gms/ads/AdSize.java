/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads, play-services-ads), which the
 * registry does not serve. Only the members the app calls. It serves no ads: every load fails.
 */
package com.google.android.gms.ads;

public final class AdSize {
    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
