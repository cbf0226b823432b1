/*
 * Supplies one thumbnail view per vertical of an MIBIssue to a Gallery scrubber, optionally in
 * reverse order. For each position getView picks a vertical and builds its thumbnail path from the
 * issue's MIB path, the vertical's link and an orientation suffix. MIBUtils then adjusts that path
 * for the device's resolution, and the file is decoded. A decoded thumbnail may be cropped at the
 * sides for compact issues and merged with a matching overlay thumbnail, then handed to Glide;
 * when nothing decodes, a fallback text is shown instead. The issue, the ordering flag and the
 * fixed thumbnail size are set once in the constructor and read on every call.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;

import java.io.File;

/**
 * Custom Adapter to use for the Gallery Scrubber. Returns a Scrubber
 * Thumbnail that contains an ImageView and a fallback text.
 *
 * see also res/layout/scrubber_thumbnail.xml
 *
 */
public class ScrubberAdapter extends BaseAdapter {

    public static final String LOG_TAG = "ScrubberAdapter";

    /* Defines the width and height o each image */
    public Gallery.LayoutParams mLayoutParams;

    /* Label in vertical array used to find images */
    public static final String PORTRAIT_SUFFIX = "_stwt_00.jpg";
    public static final String LANDSCAPE_SUFFIX = "_stlwt_00.jpg";
    public static final String PORTRAIT_SUFFIX_PNG = "_stwt_00.png";
    public static final String LANDSCAPE_SUFFIX_PNG = "_stlwt_00.png";	


    /**
     * Size of each Scrubber Preview image.
     */
    public int mHeight;
    /**
     * Both sizes come from dimension resources in pixels, truncated to int, and are used only to
     * build mLayoutParams.
     */
    public int mWidth;

    /* The issue whose verticals are shown */
    public MIBIssue mMibIssue;


    /**
     * The issue is kept by reference and its vertical list is read again on every getCount and
     * getView call.
     */
    public ScrubberAdapter(Resources res, MIBIssue mibIssue, boolean readMibBackwards) {
        /* Small initializations that we need */
        mHeight = (int) res.getDimension(R.dimen.default_scrubber_preview_height);
        mWidth = (int) res.getDimension(R.dimen.default_scrubber_preview_width);
        // Every view returned by getView gets these fixed dimensions, applied as its last step.
        mLayoutParams = new Gallery.LayoutParams(mWidth,mHeight);
        mMibIssue = mibIssue;
        mReadMibBackwards = readMibBackwards;
    }

    public int getCount() {
        // One item per vertical, so an empty vertical list gives an empty scrubber.
        return mMibIssue.getVerticalList().size();
    }

    public Object getItem(int position) {
        // No data object is exposed; a thumbnail is identified only by its position, which
        // getItemId returns unchanged.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * When true, gallery position p shows vertical size - 1 - p; with 10 verticals, position 0
     * shows vertical 9. The overlay lookup below uses the same mapping.
     */
    public boolean mReadMibBackwards;

    /**
     * Image and fallback-text visibility are set on every call, because a recycled view may still
     * be in the other state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Bitmap bitmap = null;
        View view = convertView;

        // Inflate only when the Gallery hands over no recycled view; a reused view already holds
        // both child views.
        if(view == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            view = vi.inflate(R.layout.scrubber_thumbnail, null);
        }
        ImageView scrubberPreviewImage = (ImageView) view.findViewById(R.id.scrubber_thumbnail);
        TextView noThumbnailText = (TextView) view.findViewById(R.id.scrubber_no_thumbnail_text);

        Context context = view.getContext();

        /* Get the orientation currently used */
        String orientation = LANDSCAPE_SUFFIX;
        // The landscape suffix is the default and is replaced only when the current configuration
        // is portrait.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = PORTRAIT_SUFFIX;
        }

        String scrubberPreviewPath = mMibIssue.getMIBPath();
        /* Complete the preview image path */
        String link = null;
        // elementPos is assigned only in backwards mode and read only there, including in the
        // overlay lookup.
        int elementPos = 0;
        if (mReadMibBackwards) {
            elementPos = mMibIssue.getVerticalList().size() - 1 - position;
            link = mMibIssue.getVerticalList().get(elementPos).getLink();
        }
        else {
            link = mMibIssue.getVerticalList().get(position).getLink();
        }

        // The resulting shape is <MIB path>/verticals/<link>/thumbnails/<link><suffix>; link p1 in
        // portrait gives .../verticals/p1/thumbnails/p1_stwt_00.jpg.
        scrubberPreviewPath = new StringBuilder().append(scrubberPreviewPath)
                .append(File.separator)
                .append("verticals").append(File.separator)
                .append(link)
                .append(File.separator)
                .append("thumbnails")
                .append(File.separator)
                .append(link)
                .append(orientation)
                .toString();

        // Resolve the resolution suffix for this device
        final String device = mMibIssue.getDevice();
        final String version = mMibIssue.getVersion();
        // getAtX receives the issue's device and version, and its result goes to
        // getCorrectImagePath for both this path and the overlay path below.
        final String atX = MIBUtils.getAtX(device, version);
        String imagePath = MIBUtils.getCorrectImagePath(scrubberPreviewPath, atX);

        // If the adjusted path does not exist, thumbnailValidate with argument 4 supplies another
        // path. decodeFile returns null when no image can be decoded, which leads to the fallback
        // text.
        if (new File(imagePath).exists()) {
            bitmap = BitmapFactory.decodeFile(imagePath);
        }
        else {
            // Fall back to a validated thumbnail path
            imagePath = MIBUtils.thumbnailValidate(imagePath,4);
            bitmap = BitmapFactory.decodeFile(imagePath);
        }

        /* Do we have a preview image ? */
        if (null != bitmap) {
            noThumbnailText.setVisibility(View.GONE);
            scrubberPreviewImage.setVisibility(View.VISIBLE);

            int crop = 0;
            // Only compact issues with an exactly square thumbnail are cropped: the kept width
            // matches the issue's aspect ratio and the excess is split between the two sides.
            // Example: a 400x400 thumbnail in a 768x1024 issue gives ratio 0.75, cropSpace 400 -
            // 300 = 100 and crop 50.
            if (mMibIssue.isVerticalsCompact()) {
                float bmpRatio = ((float) bitmap.getWidth()) / bitmap.getHeight();
                if (bmpRatio == 1) { // needs crop
                    float targetRatio = ((float)mMibIssue.getIssueWidth()) / ((float)mMibIssue.getIssueHeight());
                    int cropSpace = (int)(bitmap.getWidth() - (bitmap.getWidth() * targetRatio));

                    crop = (int)(cropSpace * 0.5f);
                }
            }
            // Overlay handling runs only when the issue declares overlays; otherwise the else
            // branch at the end does the plain crop and load.
            if (null != mMibIssue.getOverlay() && mMibIssue.getOverlay().size() > 0) {
                String overlayLink = null;
                // Finds the first issue overlay whose id equals the vertical's overlay value. A
                // vertical with no overlay, or with no matching id, leaves overlayLink null.
                for (int i = 0; i < mMibIssue.getOverlay().size(); i++) {
                    if (mReadMibBackwards) {
                        if (null != mMibIssue.getVerticalList().get(elementPos).getOverlay()) {
                            if (mMibIssue.getVerticalList().get(elementPos).getOverlay()
                                    .equals(mMibIssue.getOverlay().get(i).getId())) {
                                overlayLink = mMibIssue.getOverlay().get(i).getLink();
                         
                                break;
                            }
                        }
                    }
                    else {
                        if (null != mMibIssue.getVerticalList().get(position).getOverlay()) {
                            if (mMibIssue.getVerticalList().get(position).getOverlay()
                                    .equals(mMibIssue.getOverlay().get(i).getId())) {
                                overlayLink = mMibIssue.getOverlay().get(i).getLink();

                                break;
                            }
                        }
                    }
                }

                // No matching overlay: apply the optional side crop, then Glide shows the bitmap
                // without disk caching and first loads a quarter-size thumbnail.
                if (null == overlayLink) {
                    if (mMibIssue.isVerticalsCompact()) {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        // Source and destination rect are the same, so the bitmap keeps its full
                        // size and only strips crop pixels wide at left and right stay undrawn.
                        // With crop 50 on a 400x400 bitmap, the image spans x 50 to 350.
                        Rect rect = new Rect(crop, 0, w - crop, h);

                        Bitmap croppedBitmap = Bitmap.createBitmap(w, h, bitmap.getConfig());
                        Canvas canvas = new Canvas(croppedBitmap);
                        canvas.drawBitmap(bitmap, rect, rect, null);

                        // Replacing bitmap means Glide receives the cropped copy, not the decoded
                        // file.
                        bitmap = croppedBitmap;
                    }

                    // load the no overlay
                    Glide.with(context)
                            .load(bitmap)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(false))
                            .thumbnail(0.25f)
                            .into(scrubberPreviewImage);
                }
                else {
                    // The overlay thumbnail uses the same folder layout under the overlay's link
                    // but is always a PNG: _00.jpg in the orientation suffix becomes _00.png.
                    String overlayPath = mMibIssue.getMIBPath();
                    overlayPath = new StringBuilder().append(overlayPath)
                            .append(File.separator)
                            .append("verticals").append(File.separator)
                            .append(overlayLink)
                            .append(File.separator)
                            .append("thumbnails")
                            .append(File.separator)
                            .append(overlayLink)
                            .append(orientation.replace("_00.jpg", "_00.png"))
                            .toString();

                    overlayPath = MIBUtils.getCorrectImagePath(overlayPath, atX);

                    Bitmap overlayBitmap = null;
                    // Same existence check and thumbnailValidate fallback as for the base
                    // thumbnail.
                    if (new File(overlayPath).exists()) {
                        overlayBitmap = BitmapFactory.decodeFile(overlayPath);
                    }
                    else {
                        // Fall back to a validated thumbnail path
                        overlayPath = MIBUtils.thumbnailValidate(overlayPath,4);
                        overlayBitmap = BitmapFactory.decodeFile(overlayPath);
                    }


                    if (null != overlayBitmap) {
                        // The canvas takes the larger width and height of the two bitmaps. The
                        // base is drawn first and the overlay over it, both through one rect built
                        // from crop, so the base's side crop applies to both layers.
                        int w = Math.max(bitmap.getWidth(), overlayBitmap.getWidth());
                        int h = Math.max(bitmap.getHeight(), overlayBitmap.getHeight());

                        Rect rect = new Rect(crop, 0, w - crop, h);

                        Bitmap combined = Bitmap.createBitmap(w, h, overlayBitmap.getConfig());
                        Canvas canvas = new Canvas(combined);
                        canvas.drawBitmap(bitmap, rect, rect, null);
                        canvas.drawBitmap(overlayBitmap, rect, rect, null);
                        // load the image with its overlay
                        Glide.with(context)
                                .load(combined)
                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(false))
                                .thumbnail(0.25f)
                                .into(scrubberPreviewImage);
                    }
                }
            }
            else {
                // The issue has no overlays: same side crop and Glide load as the no-match case
                // above.
                if (mMibIssue.isVerticalsCompact()) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // This rect works as the one in the no-match overlay branch, leaving crop-wide
                    // side strips undrawn.
                    Rect rect = new Rect(crop, 0, w - crop, h);

                    Bitmap croppedBitmap = Bitmap.createBitmap(w, h, bitmap.getConfig());
                    Canvas canvas = new Canvas(croppedBitmap);
                    canvas.drawBitmap(bitmap, rect, rect, null);

                    bitmap = croppedBitmap;
                }

                // load the no overlay
                Glide.with(context)
                        .load(bitmap)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(false))
                        .thumbnail(0.25f)
                        .into(scrubberPreviewImage);
            }
        } else {
            // No decodable thumbnail: hide the image and show the fallback text.
            scrubberPreviewImage.setVisibility(View.GONE);
            noThumbnailText.setVisibility(View.VISIBLE);
        }

        // Applied to recycled views as well, so every thumbnail gets the fixed scrubber size.
        view.setLayoutParams(mLayoutParams);
        return view;
    }
}
