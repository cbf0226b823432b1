// Plain stand-in for the PanoramaGL library (a 3D panorama renderer, not served by the
// registry): an image for one cube face.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {
    private final Bitmap mBitmap;

    public PLImage(Bitmap bitmap, boolean copy) {
        // Ignores copy, which in PanoramaGL duplicates the bitmap.
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
