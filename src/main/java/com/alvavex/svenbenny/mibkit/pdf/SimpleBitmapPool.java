/*
 * Reuses a small ring of equal-size bitmaps across page positions, so rendering does not allocate
 * one bitmap per page. get creates a slot's bitmap lazily, rebuilding it if it was recycled, and
 * clears it before returning it. remove and clear recycle slots and forget them, so the next get
 * allocates afresh.
 */
package com.alvavex.svenbenny.mibkit.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Fixed pool of page bitmaps, one slot for the current page and offScreenSize slots on each side.
 * Page n uses slot n modulo the pool size, so neighbouring pages never share a bitmap; a slot is
 * erased before it is handed out again.
 */
public class SimpleBitmapPool implements BitmapContainer {
    public Bitmap[] bitmaps;
    public int poolSize;
    public int width;
    public int height;
    public Bitmap.Config config;

    public SimpleBitmapPool(PdfRendererParams params) {
        // Example: offScreenSize 2 gives five slots, so pages 3 to 7 each use a different slot and
        // page 8 reuses page 3's slot.
        this.poolSize = getPoolSize(params.getOffScreenSize());
        // Sizes below 1 are raised to 1, since Bitmap.createBitmap rejects zero.
        this.width = Math.max(1, params.getWidth());
        this.height = Math.max(1, params.getHeight());
        this.config = params.getConfig();
        this.bitmaps = new Bitmap[poolSize];
    }

    public static int getPoolSize(int offScreenSize) {
        return (offScreenSize * 2) + 1;
    }

    public int getIndexFromPosition(int position) {
        return position % poolSize;
    }

    @Override
    public Bitmap get(int position) {
        int index = getIndexFromPosition(position);
        if (bitmaps[index] == null || bitmaps[index].isRecycled()) {
            bitmaps[index] = Bitmap.createBitmap(width, height, config);
        }
        // Erased on every get, so a reused slot never shows the previous page's content.
        bitmaps[index].eraseColor(Color.TRANSPARENT);
        return bitmaps[index];
    }

    @Override
    public void remove(int position) {
        int index = getIndexFromPosition(position);
        if (bitmaps[index] != null) {
            // Recycling frees the pixels at once; the slot is then nulled so get allocates a new
            // bitmap.
            bitmaps[index].recycle();
            bitmaps[index] = null;
        }
    }

    @Override
    public void clear() {
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] != null) {
                bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
    }
}
