/*
 * Static helpers for issue display: building URL queries, parsing and animating colors, writing
 * nullable enums to a Parcel, hit-testing touches on views and bitmap pixels, device checks and
 * recursive directory deletion. For image variants, getAtX picks a "@2x" or "@3x" suffix from a
 * device string and getCorrectImagePath inserts such a suffix before the extension.
 * thumbnailValidate uses getCorrectImagePath to step down from a given resolution until an
 * existing file is found. parseARGBColor combines parseAlpha and parseRGBColor into one color int.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MIBUtils {
    /**
     * Group 1 is the path up to the extension and group 2 is the dot plus a lowercase jpg, jpeg,
     * png or pdf extension, which lets a suffix be placed between them.
     */
    public static Pattern sImageUri = Pattern.compile("^(.+)(\\.(?:jpg|jpeg|png|pdf))$");
    /**
     * Group 1 is iPhone or iPad, and groups 2 and 3 are the digit runs before and after the 'x'.
     * The whole string must match.
     */
    public static Pattern sAppleDevice = Pattern.compile("^(iPhone|iPad)+(?:Retina)?_(\\d+)x(\\d+).+$");

    /**
     * Helper method to append post entries to an existing url
     *
     * @param url A valid url to which post entries should be added
     * @param entries A map of key-value pairs
     *
     * @return The url with appended entries
     */
    public static String addPostEntriesToUrl(String url, Map<String, String> entries) {
        // An empty map returns the url unchanged, before the null check.
        if (entries.isEmpty())
            return url;

        if (url == null) {
            return null;
        }

        String params;
        if (url.contains("?") && !url.endsWith("&")) {
            params = "&";
        } else {
            params = "?";
        }

        for (Map.Entry<String, String> entry : entries.entrySet()) {
            // Adds "&" before every entry except the first.
            if (!params.endsWith("&") && !params.endsWith("?"))
                params = params.concat("&");

            params = params
                    + entry.getKey()
                    + "="
                    + (entry.getValue() != null ? entry.getValue() : "");
        }

        url = url.concat(params);

        return url;
    }

    public static void animateBetweenColors(final View view, int colorFrom, int colorTo, int duration) {
        // When duration is zero or negative, the end color is applied at once and no animator is
        // started.
        final ColorDrawable colorDrawable = new ColorDrawable(duration > 0 ? colorFrom : colorTo);

        ViewCompat.setBackground(view, colorDrawable);

        if (duration > 0) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.addUpdateListener(animator -> {
                colorDrawable.setColor((Integer) animator.getAnimatedValue());

                // The background is set again on every frame with the same drawable, which now
                // holds the interpolated color.
                ViewCompat.setBackground(view, colorDrawable);
            });
            colorAnimation.setDuration(duration);
            colorAnimation.start();
        }
    }

    /**
     * Writes a marker byte, 1 followed by the constant name or 0 for null, so a matching reader
     * must read the byte first and only then the name.
     */
    public static void checkAndWriteEnum(Enum<?> enumClass, Parcel writeTo) {
        if (enumClass != null) {
            writeTo.writeByte((byte) 1);
            writeTo.writeString(enumClass.name());
        } else {
            writeTo.writeByte((byte) 0);
        }
    }

    /**
     * Helper method to check a which view of a specific class is touched and was visible
     *
     * @param container The container with potential views to be touched
     * @param event The touch MotionEvent
     * @param clazz The class to check for
     *
     * @return the view with the specific class that was touched, else null
     */
    public static View checkTouchArea(ViewGroup container, MotionEvent event, Class<?> clazz, int touchModifier) {
        // Children are scanned from last to first, so the top-most drawn child wins. Bounds use
        // screen coordinates from getLocationOnScreen against the raw touch position, and
        // non-matching ViewGroups are searched recursively.
        if (container == null || container.getVisibility() != View.VISIBLE)
            return null;

        for (int i = container.getChildCount()-1; i >= 0; i--) {
            View view = container.getChildAt(i);
            if (view == null || view.getVisibility() != View.VISIBLE)
                continue;

            if (clazz.isInstance(view)) {
                int x = 0;
                int y = 1;
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int viewX1 = location[x];
                int viewY1 = location[y];
                float actionX = event.getRawX();
                float actionY = event.getRawY();
                int viewX2 = location[x] + view.getWidth();
                int viewY2 = location[y] + view.getHeight();
                // With modifier 1, each edge that is negative or on the wrong side of the touch
                // moves to the touch point, or to 5 past it for right and bottom. For a view
                // spanning x 100 to 200 and a touch at 250, the right edge becomes 255. The
                // rectangle therefore always contains the touch, so the top-most visible direct
                // child of clazz is returned.
                if (touchModifier == 1) {
                    viewX1 = (viewX1 < 0 || viewX1 > actionX) ? (int) actionX : viewX1;
                    viewY1 = (viewY1 < 0 || viewY1 > actionY) ? (int) actionY : viewY1;
                    viewX2 = (viewX2 < 0 || viewX2 <= actionX) ? (int) actionX + 5 : viewX2;
                    viewY2 = (viewY2 < 0 || viewY2 <= actionY) ? (int) actionY + 5 : viewY2;
                }

                Rect rect = new Rect(viewX1, viewY1, viewX2, viewY2);

                if (rect.contains((int) actionX, (int) actionY)) {
                    return view;
                }
            } else if (ViewGroup.class.isInstance(view)) {
                // Nested containers are always tested with modifier 0, that is, against the
                // children's exact bounds.
                view = checkTouchArea((ViewGroup) view, event, clazz, 0);

                if (view != null) {
                    return view;
                }
            }
        }

        return null;
    }

    @TargetApi(19)
    public static void close(final Closeable closeable) {
        // Errors while closing are ignored.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, leaving the rest in
     * place; a plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir!=null && dir.isDirectory()) {
            final String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                final boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        LogUtils.d("DeleteDir", "DeleteDir: " + dir.toString());
        return dir.delete();
    }

    /**
     * Returns the artwork size suffix for the device described by ucString.
     *
     * ucString structure E.g.: iPhone_320x480, iPad_768x1024, iPadRetina_1536x2048
     *
     * @param ucString  device string in the form (iPhone|iPad)[Retina]_WIDTHxHEIGHT...
     * @param osVersion  OS version of the device, may be null
     * @return null for the @1x version, "@2x" or "@3x" otherwise
     **/
    public static String getAtX(String ucString, String osVersion) {
        if (ucString == null)
            return null;

        Matcher matcher = sAppleDevice.matcher(ucString);
        if (!matcher.matches())
            return null;

        // Width and height are compared in the order written, so "iPad_2048x1536" gets "@2x" while
        // any other iPad string falls through to null.
        boolean isIPhone = matcher.group(1).equals("iPhone");
        int width = Integer.valueOf(matcher.group(2));
        int height = Integer.valueOf(matcher.group(3));

        // iPad 1024x768 uses the @1x version
        if (!isIPhone && width == 1024 && height == 768) {
            return null;
        }

        // iPad 2048x1536 uses the @2x version
        if (!isIPhone && width == 2048 && height == 1536) {
            return "@2x";
        }

        // iPhone 2208x1242 uses the @3x version
        if (isIPhone && width == 2208 && height == 1242) {
            return "@3x";
        }

        // iPhone 960x640 or 1136x640 with OS version <= 5.1 uses the @1x version
        if (osVersion != null && parseMajorMinor(osVersion) <= 5.1 && isIPhone && (width == 960 || width == 1136) && height == 640) {
            return null;
        }

        // any other iPhone uses the @2x version
        if (isIPhone) {
            return "@2x";
        }

        return null;
    }

    /**
     * Keeps only major and minor before parsing: "5.1.1" becomes 5.1, so an iPhone 960x640 on that
     * version gets no suffix, while "7" parses as 7.0. A non-numeric version throws
     * NumberFormatException.
     */
    private static double parseMajorMinor(String osVersion) {
        String[] parts = osVersion.split("\\.");
        return Double.valueOf(parts.length > 1 ? parts[0] + "." + parts[1] : osVersion);
    }

    public static String getCorrectImagePath(String path, String suffix) {
        if (suffix == null) {
            return path;
        }
        Matcher matcher = sImageUri.matcher(path);
        return matcher.replaceFirst("$1" + suffix + "$2");
    }

    public static int getHotZone(MotionEvent event, DisplayMetrics displayMetrics, float sensorSizeDp, IssueBorder borders, boolean isZoomOut, String layer) {
        // Returns 1 for the left band, 4 for the right band, 2 for the top band and 0 otherwise,
        // checked in that order, so corners count as left or right. For example, 20dp at density 2
        // is 40px; with issueWidth 700 a touch at x 680 is past 660 and returns 4.
        float sensorSizePixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sensorSizeDp, displayMetrics);

        // Despite their names, borderWidth is the larger issue dimension and borderHeight the
        // larger border dimension; the latter is the horizontal offset subtracted below.
        int borderWidth = Math.max(borders.mIssueWidth, borders.mIssueHeight);
        int borderHeight = Math.max(borders.mBorderWidth, borders.mBorderHeight);
        int issueWidth = borders.mIssueWidth;
        int issueHeight = borders.mIssueHeight;

        // In landscape the right band is measured from the issue height.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            issueWidth = issueHeight;
        }


        float positionX = event.getX();
        float positionY = event.getY();

        if (issueWidth < borderWidth && isZoomOut == false) {
            positionX -= borderHeight;
        }

        // layer must be non-null whenever isZoomOut is true.
        if (isZoomOut && layer.equals("aLayer")) {
            positionX -= borderHeight;
        }


        if (positionX < sensorSizePixels) {
            return 1;
        } else if (positionX > issueWidth - sensorSizePixels) {
            return 4;
        } else if (positionY < sensorSizePixels) {
            return 2;
        } else {
            return 0;
        }

    }

    public static boolean isKindle() {
        // && binds tighter than ||, so any model starting with "KF" counts regardless of
        // manufacturer.
        return android.os.Build.MANUFACTURER.equals("Amazon") && android.os.Build.MODEL.equals("Kindle Fire")
                || android.os.Build.MODEL.startsWith("KF");
    }

    public static boolean isTablet(Context context) {
        boolean isTablet;
        // 4 is the value of Configuration.SCREENLAYOUT_SIZE_XLARGE.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (xlarge || large) {
            isTablet = true;
        } else {
            isTablet = false;
        }
        return isTablet;
    }

    public static boolean isVersionLollipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static int parseARGBColor(String alpha, String rgbColor) {
        // The parsed alpha goes into the top byte with all other bits set, and the AND keeps the
        // RGB bits. Example: ("0.5", "255,0,0") gives alpha 127, so 0x7FFFFFFF & 0xFFFF0000 =
        // 0x7FFF0000.
        int colorAlpha = parseAlpha(alpha) << 24 | 0x00FFFFFF;
        int colorValue = parseRGBColor(rgbColor);
        return colorAlpha & colorValue;
    }

    public static int parseAlpha(String format) {
        if (format == null || format.isEmpty())
            return 255;

        float a;
        try {
            a = Float.valueOf(format);
        } catch (NumberFormatException e) {
            return 255;
        }
        // Scales a 0 to 1 fraction to 0 to 255 and keeps only the low byte, so 1.0 gives 255 and
        // 2.0 gives 510 & 0xFF = 254.
        return (int) (a * 255) & 0x000000FF;
    }

    public static int parseRGBColor(String format) {
        if (format == null || format.isEmpty())
            return 0;
        // Expects at least three comma-separated decimal integers with no spaces; otherwise
        // Integer.valueOf or the array access throws.
        String[] rgbParts = format.split(",");
        int r = Integer.valueOf(rgbParts[0]);
        int g = Integer.valueOf(rgbParts[1]);
        int b = Integer.valueOf(rgbParts[2]);

        return Color.rgb(r, g, b);
    }

    /**
     * Recursive function that validates pathName and call getCorrectImagePath to find
     * maximum available thumbnail resolution. If thumbnail cannot be found
     * returns pathName without a resolution suffix.
     */
    public static String thumbnailValidate(String pathName, int resolution) {
        File f = new File(pathName);
        if (f.exists()) {
            return pathName;
        } else {
            // Seven characters covers "@2x" plus ".png" or ".jpg"; ".jpeg" needs eight.
            int suffixLength = 7;
            String ext = pathName.substring(pathName.lastIndexOf(".")+1);
            if (ext.equals("jpeg")) {
                suffixLength = 8;
            }
            String prefix = pathName.substring(pathName.length() - suffixLength, pathName.length());
            // If the tail contains '@' or 'x', the three characters before the last dot are taken
            // as an earlier "@Nx" suffix and removed before the next one is added.
            if (prefix.matches(".*[@x].*")) {
                pathName = pathName.replace(pathName.substring(pathName.lastIndexOf(".") - 3, pathName.lastIndexOf(".")), "");
            }

            // At resolution 0 the unsuffixed path is returned without checking that it exists.
            if (resolution == 0) {
                return getCorrectImagePath(pathName, null);
            }

            String suffix = "@" + resolution + "x";
            return thumbnailValidate(getCorrectImagePath(pathName, suffix), --resolution);
        }
    }

    /**
     * Returns false only when the view shows a bitmap with alpha and the touched pixel is fully
     * transparent; every other case counts as opaque.
     */
    public static boolean touchOnOpaque(ImageView imageView, MotionEvent event) {
        Class clazz = BitmapDrawable.class;
        Drawable drawable = imageView.getDrawable();
        if (clazz.isInstance(drawable)) {
            // check if the touched pixel of the bitmap is transparent
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && bitmap.hasAlpha()) {
                int x = 0;
                int y = 1;
                int location[] = new int[2];
                imageView.getLocationOnScreen(location);
                float touchX = event.getRawX() - location[x];
                float touchY = event.getRawY() - location[y];

                // One scale from the width ratio is used for both axes. For a 200px wide view
                // showing a 100px bitmap the scale is 2, so a touch 50px in maps to pixel 25,
                // clamped to the bitmap bounds.
                float scale = (float) imageView.getWidth() / bitmap.getWidth();

                touchX = touchX / scale;
                touchY = touchY / scale;

                int pixelX = Math.min(bitmap.getWidth() - 1, Math.max(0, Math.round(touchX)));
                int pixelY = Math.min(bitmap.getHeight() - 1, Math.max(0, Math.round(touchY)));

                int pixel = bitmap.getPixel(pixelX, pixelY);
                return (Color.alpha(pixel) != 0);
            }
        }
        return true;
    }
}
