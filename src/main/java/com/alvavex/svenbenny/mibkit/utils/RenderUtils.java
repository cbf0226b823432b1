/*
 * Helpers for the renderer: one turns a measured View into an ARGB_8888 bitmap, two overloads
 * compute a screen-to-issue scale factor, and one maps a Block's pinning codes and an IssueBorder
 * to FrameLayout parameters. initRenderer sets up the global ImageLoader with a memory cache, a
 * disk cache and an optional User-Agent header added by CustomImageDownloader. No state is kept
 * here; initRenderer's setup lives in the ImageLoader singleton.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Utility classes for MIB renderer
 *
 */
public class RenderUtils {


    /**
     * Clone view and convert to bitmap
     * @param view to be of bitmap
     * @return bitmap
     */
    public static Bitmap loadBitmapFromView(View view) {
        // The view must already be measured: its measured width and height size the bitmap, and
        // Bitmap.createBitmap throws IllegalArgumentException if either is zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return bitmap;
    }


    /**
     * Calculate downscale factor by screen and issue size
     */
    public static float calcScaleFactor(DisplayMetrics displayMetrics, IssueSize issueSize){
        // The shorter display side is matched to the issue width and the longer side to the issue
        // height, so the result is the same in either orientation.
        int displayMin = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int displayMax = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        float widthScale = ((float)displayMin / (float)issueSize.mIssueWidth);
        float heightScale = ((float)displayMax / (float)issueSize.mIssueHeight);

        // The smaller ratio wins so the issue fits both ways; e.g. a 1080x1920 display and a
        // 768x1024 issue give 1.40625 and 1.875, returning 1.40625.
        float scale_factor = ((widthScale < heightScale) ? widthScale : heightScale );
        // Factors close to 1 are treated as no scaling
        if (scale_factor > 0.99f && scale_factor < 1.01f) {
            // Both bounds are exclusive, so 0.995 snaps to 1.0 but exactly 0.99 is kept.
            scale_factor = 1.0f;
        }

        return scale_factor;
    }


    /**
     * Calculate downscale factor by screen and issue size
     */
    public static float calcScaleFactor(int displayWidth, int displayHeight, int issueWidth, int issueHeight){
        int displayMin = Math.min(displayWidth, displayHeight);
        int displayMax = Math.max(displayWidth, displayHeight);
        float widthScale = ((float)displayMin / (float)issueWidth);
        float heightScale = ((float)displayMax / (float)issueHeight);

        float scale_factor = ((widthScale < heightScale) ? widthScale : heightScale );
        // Factors close to 1 are treated as no scaling
        if (scale_factor > 0.99f && scale_factor < 1.01f) {
            scale_factor = 1.0f;
        }

        return scale_factor;
    }


    /**
     * calculate issue image layout params from the block pinning and the issue border
     */
    public static FrameLayout.LayoutParams getCalculatedLayoutParams(Block block, IssueBorder issueBorder){
        // A null block yields null; issueBorder is read only for horizontal pinning 1 or 3 and
        // vertical pinning 5 or 7.
        if(block == null ){
            return null;
        }

        FrameLayout.LayoutParams layoutParams;
        int width = 0;
        int height = 0;
        int marginLeft = 0;
        int marginTop = 0;
        int marginRight = 0;
        int marginBottom = 0;

        // Horizontal pinning codes are 0 to 3; any other value leaves width and left margin at 0.
        // E.g. pinning 1 with width 300, left margin 20 and border width 10 gives width 280 and
        // left margin 30.
        switch(block.getPinning()) {
            case 0:
                width = block.getWidth();
                break;
            case 1:
                width = block.getWidth() - block.getMarginLeft();
                marginLeft = block.getMarginLeft() + issueBorder.mBorderWidth;
                break;
            case 2:
                width = block.getWidth() - block.getMarginLeft();
                marginLeft = block.getMarginLeft();
                break;
            case 3:
                width = block.getWidth() - block.getMarginRight();
                marginLeft = (issueBorder.mIssueHeight - issueBorder.mBorderWidth) - block.getWidth() ;
                break;
            default:
                break;
        }

        // Vertical pinning codes are 0, 5, 6 and 7; any other value leaves height and top margin
        // at 0. E.g. code 7 with height 200, bottom margin 15, issue height 1000 and border height
        // 40 gives height 185 and top margin 760.
        switch(block.getVerticalPinning()) {
            case 0:
                height = block.getHeight();
                break;
            case 5:
                height = block.getHeight() - block.getMarginTop();
                marginTop = block.getMarginTop() + issueBorder.mBorderHeight;
                break;
            case 6:
                height = block.getHeight() - block.getMarginTop();
                marginTop = block.getMarginTop();
                break;
            case 7:
                height = block.getHeight() - block.getMarginBottom();
                marginTop = issueBorder.mIssueHeight - issueBorder.mBorderHeight - block.getHeight();

                break;
            default:
                break;
        }

        // The right and bottom margins are never assigned above and stay 0.
        layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);


        return layoutParams;
    }

    public static void initRenderer(Context context){
        initRenderer(context, null);
    }

    /**
     * Initialize image loader for rendering
     * @param context
     * @param userAgent user agent for image requests, or null for the default
     */
    public static void initRenderer(Context context, String userAgent){
        // ImageLoader is a process-wide singleton, so only the first call configures it; a user
        // agent passed in a later call has no effect.
        if (ImageLoader.getInstance().isInited()) {
            return;
        }

        // One tenth of the maximum heap, e.g. about 25.6 MB when the limit is 256 MB.
        final int cacheSize = (int)(Runtime.getRuntime().maxMemory()/10);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(250))
                .build();
        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);

        config.defaultDisplayImageOptions(defaultOptions);
        config.memoryCache(new LruMemoryCache(cacheSize));
        String cacheDir;


        // Images go under the app's external Downloads files directory when external storage is
        // mounted, otherwise under internal files storage, in both cases in /cache/img/.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/cache/img/";
        } else {
            cacheDir = context.getFilesDir() + "/cache/img/";
        }

        if (!TextUtils.isEmpty(cacheDir)) {

            File cacheDirFile = new File(cacheDir);

            try {
                // Passes 20,971,520 and 1,200,000 to the cache; if its constructor throws
                // IOException, the error is logged and the loader is built without this disk
                // cache.
                config.diskCache( new MIBKitLimitedDiscCache(context, cacheDirFile, 20 * 1024 * 1024, 20 * 60 * 1000L) );
            } catch (IOException e) {
                LogUtils.e("RenderUtils", "Unable to create MIBKitLimitedDiscCache", e);
            }
        }

        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        if(userAgent  != null){
            CustomImageDownloader imgDLinstance = new CustomImageDownloader(context);
            imgDLinstance.mUserAgent = userAgent;
            config.imageDownloader(imgDLinstance);
        }

        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Sets the User-Agent header on each HTTP connection the base downloader opens, when
     * mUserAgent is non-null.
     */
    public static class CustomImageDownloader extends BaseImageDownloader {

        public String mUserAgent;

        public CustomImageDownloader(Context context) {
            super(context);
        }

        @Override
        public HttpURLConnection createConnection(String url, Object extra ) throws IOException {
            HttpURLConnection con =  super.createConnection(url, extra );
           if(mUserAgent != null) {
               con.setRequestProperty("User-Agent", mUserAgent);
           }
            return con;
        }

    }

    public static int getValidHashIdFromString(String input){
        int inputHash = input.hashCode();
        // Negative hashes are negated, e.g. -42 becomes 42; a null input throws
        // NullPointerException at hashCode.
        return (inputHash < 0) ? -inputHash : inputHash;
    }
}
