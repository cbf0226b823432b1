/*
 * Turns a space-separated "r g b a" string of 0-to-1 fractions into an Android ARGB color int, and
 * returns fully transparent black when the string is null.
 */
package com.alvavex.semblekit.utils;

import android.graphics.Color;

public class SembleColor extends Color {

    public static int rgba(String string) {
        int color;

        if (string != null) {
            String[] arrayColor = string.split(" ");
            // Each fraction is scaled by 255 and truncated, so 0.5 gives 127.
            int red = (int) (255 * (double) Float.parseFloat(arrayColor[0]));
            int green = (int) (255 * (double) Float.parseFloat(arrayColor[1]));
            int blue = (int) (255 * (double) Float.parseFloat(arrayColor[2]));
            int alpha = (int) (255 * (double) Float.parseFloat(arrayColor[3]));

            color = argb(alpha, red, green, blue);
        } else
            color = argb(0, 0, 0, 0);

        return color;
    }
}
