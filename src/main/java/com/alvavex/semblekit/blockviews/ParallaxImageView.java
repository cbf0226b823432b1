/*
 * Shows an image in the block that moves at a different rate from the page as it scrolls. The
 * image's pixel size comes from the file bounds, or from the loaded drawable in the URL case.
 * layoutView records the display height, sizes the ImageView to mRect.right while keeping the
 * aspect ratio, and places it for scroll 0. scrollPositionChanged then repositions it through
 * calculateImagePositon. mImgWidth, mImgHeight and mPageHeight carry state between these steps,
 * and the scale divides by mImgWidth.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.semblekit.model.blocks.ParallaxBlock;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ParallaxImageView extends BlockView {

    public final ImageView mImageView;
    public final ParallaxBlock mParallaxblock;
    /**
     * The image's pixel width, and mImgHeight its height; both stay 0 until a decode or load
     * supplies them.
     */
    public int mImgWidth;
    public int mImgHeight;
    /**
     * The display height from the last layoutView; it is 0 before layout, which the URL callback
     * checks to see whether layout has already run.
     */
    public int mPageHeight;

    public ParallaxImageView(Context context, ParallaxBlock blk, File extractedPagePath) {
        super(context, blk);
        mParallaxblock = blk;
        File imageFile = new File(extractedPagePath, mParallaxblock.getImageName());
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setBackgroundColor(Color.TRANSPARENT);

        if (imageFile.exists()) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Decodes only the dimensions into bmOptions, without allocating a bitmap; Picasso
            // does the real load.
            bmOptions.inJustDecodeBounds=true;
            BitmapFactory.decodeFile(imageFile.getPath(),bmOptions);
            mImgWidth = bmOptions.outWidth;
            mImgHeight = bmOptions.outHeight;
            Picasso.get().load(imageFile).into(mImageView);
        }

        // The WRAP_CONTENT height holds only until layoutView sets the scaled size.
        FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mImageView.setLayoutParams(defaultLayoutParams);
        addView(mImageView);
    }

    public ParallaxImageView(Context context, ParallaxBlock blk, String url, File extractedPagePath) {
        super(context, blk);
        mParallaxblock = blk;
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setBackgroundColor(Color.TRANSPARENT);

        File imageFile = new File(extractedPagePath, mParallaxblock.getImageName());
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds=true;
        // The size comes from the local file even though the image is shown from the URL; if the
        // file is absent, the size is taken from the loaded image.
        BitmapFactory.decodeFile(imageFile.getPath(),bmOptions);
        mImgWidth = bmOptions.outWidth;
        mImgHeight = bmOptions.outHeight;
        Picasso.get().load(url).into(mImageView, new Callback() {
            @Override
            public void onSuccess() {
                Drawable drawable = mImageView.getDrawable();
                // Fills in the size only when the file gave none and the drawable has an intrinsic
                // width. If layout has already run, the same sizing and scroll-0 positioning as
                // layoutView is redone with the new size.
                if (mImgWidth > 0 || drawable == null || drawable.getIntrinsicWidth() <= 0) {
                    return;
                }
                mImgWidth = drawable.getIntrinsicWidth();
                mImgHeight = drawable.getIntrinsicHeight();
                if (mPageHeight > 0) {
                    float scaleFactor = mRect.right / mImgWidth;
                    mImageView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(mRect.right), (int)(scaleFactor * mImgHeight)));
                    calculateImagePositon(0);
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
        FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mImageView.setLayoutParams(defaultLayoutParams);
        addView(mImageView);
    }

    /**
     * In slower mode, an image taller than the page moves by half the scroll past the block top;
     * otherwise it travels its extra height over the page height minus the block height. For top
     * 1000, block height 300, scaled image 500, page 800 and scrollY 1250, that gives 200 × 250 /
     * 500 = 100. In the other mode it moves from 0 to -(image - block) as the block crosses the
     * page: here -200 × (800 + 200 - 1000) / 1100 = 0 at scrollY 200, and -200 at 1300.
     */
    private void calculateImagePositon(int scrollY) {
        float imageY = 0;
        float scaleFactor = mRect.getWidth() / mImgWidth;
        float imageHeight = mImgHeight * scaleFactor;

        if (mParallaxblock.isSlowerThanScroll()) {
            if (imageHeight > mPageHeight) {
                imageY = (scrollY - mRect.top) * 0.5f;
            } else {
                imageY = ((imageHeight - mRect.getHeight()) * (scrollY - mRect.top)) / (mPageHeight - mRect.getHeight());
            }
        } else {
            imageHeight = -(imageHeight - mRect.getHeight());
            imageY = (imageHeight * (mPageHeight + scrollY - mRect.top))/(mPageHeight + mRect.getHeight());
        }
        mImageView.setY(imageY);
    }

    @Override
    public BlockView layoutView(BlockView root, Point displaySize) {
        super.layoutView(root, displaySize);
        mPageHeight = displaySize.y;
        // For a right edge of 1080 and a 540×400 image, the scale is 2, so the ImageView becomes
        // 1080×800.
        float scaleFactor = mRect.right / mImgWidth;
        mImageView.setX(0);
        mImageView.setY(0);
        FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(Math.round(mRect.right), (int)(scaleFactor * mImgHeight));
        mImageView.setLayoutParams(defaultLayoutParams);
        calculateImagePositon(0);
        return root;
    }

    @Override
    public void scrollPositionChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Each scroll change repositions the image from the new scrollY.
        super.scrollPositionChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        calculateImagePositon(scrollY);
    }
}
