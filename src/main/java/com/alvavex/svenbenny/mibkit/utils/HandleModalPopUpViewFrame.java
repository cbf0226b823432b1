/*
 * Lazily created singleton holding one int that any class can read or write.
 */
package com.alvavex.svenbenny.mibkit.utils;

/**
 * Process-wide holder of the width of the slide that modal popups are laid out in; the slide
 * renderer sets it when it lays out a slide.
 */
public class HandleModalPopUpViewFrame {

    private static HandleModalPopUpViewFrame mInstance = null;

    /**
     * Readers get 0 until setWidth is first called.
     */
    private int mWidth = 0;

    public static HandleModalPopUpViewFrame Instance() {
        if (mInstance == null) {
            mInstance = new HandleModalPopUpViewFrame();
        }
        return mInstance;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }
}
