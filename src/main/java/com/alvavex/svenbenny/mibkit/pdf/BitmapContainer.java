/*
 * Lets a renderer fetch a page bitmap by position, drop one, or release them all.
 */
package com.alvavex.svenbenny.mibkit.pdf;

import android.graphics.Bitmap;

/**
 * Hands out the bitmap a PDF page is rendered into.
 */
public interface BitmapContainer {
    Bitmap get(int position);

    void remove(int position);

    void clear();
}
