/*
 * A plain mutable settings object that a bitmap pool reads when it is built; all fields are public
 * and the accessors only get and set them.
 */
package com.alvavex.svenbenny.mibkit.pdf;

import android.graphics.Bitmap;

/**
 * Size and quality of the bitmaps that PDF pages are rendered into, and how many pages on each
 * side of the current one keep their bitmap.
 */
public class PdfRendererParams {
    /**
     * Width and height default to 0; SimpleBitmapPool raises anything below 1 to 1.
     */
    public int width;
    public int height;
    public float renderQuality;
    /**
     * The number of pages kept on each side; a pool holds 2n+1 bitmaps, so 2 gives 5.
     */
    public int offScreenSize;
    /**
     * Four bytes per pixel unless changed.
     */
    public Bitmap.Config config = Bitmap.Config.ARGB_8888;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getRenderQuality() {
        return renderQuality;
    }

    public void setRenderQuality(float renderQuality) {
        this.renderQuality = renderQuality;
    }

    public int getOffScreenSize() {
        return offScreenSize;
    }

    public void setOffScreenSize(int offScreenSize) {
        this.offScreenSize = offScreenSize;
    }

    public Bitmap.Config getConfig() {
        return config;
    }

    public void setConfig(Bitmap.Config config) {
        this.config = config;
    }
}
