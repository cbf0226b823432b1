// Plain stand-in for the PanoramaGL library (a 3D panorama renderer, not served by the
// registry): decodes a face image from a file path.
package com.panoramagl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PLUtils {
    public static Bitmap getBitmap(Context context, String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return BitmapFactory.decodeFile(path);
    }
}
