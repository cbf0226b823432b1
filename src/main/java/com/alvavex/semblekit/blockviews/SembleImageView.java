/*
 * Shows an image that fills the view, loaded from an extracted page folder or from a URL, and can
 * clip it to a shape. onLayout rebuilds mPath from the block's shape code at the current size, and
 * onDraw clips the canvas to it when the path is not empty. Shape codes other than 1 to 3 leave
 * the path empty, so no clip is applied.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.blocks.ImageBlock;
import com.squareup.picasso.Picasso;

import java.io.File;

public class SembleImageView extends BlockView {

    public final ImageBlock mImageBlock;
    public final ImageView mImageView;
    public final Path mPath = new Path();
    public final RectF mShapeRect = new RectF();

    public SembleImageView(Context context, Block block, File extractedPagePath) {
        super(context, block);
        mImageBlock = (ImageBlock) block;
        File imageFile = new File(extractedPagePath, mImageBlock.getImageName());
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(defaultLayoutParams);
        // If the file is missing no load starts and the ImageView stays empty.
        if (imageFile.exists()) {
            Picasso.get().load(imageFile).into(mImageView);
        }
        addView(mImageView);
    }

    public SembleImageView(Context context, ImageBlock block, String url) {
        super(context, block);
        mImageBlock = block;
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(defaultLayoutParams);
        // The image is always fetched from the URL; no local file is checked in this constructor.
        Picasso.get().load(url).into(mImageView);
        addView(mImageView);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mPath.isEmpty())
            canvas.clipPath(mPath);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float redius;

        // Reset on every layout so the path fits the new size and a shape from an earlier layout
        // is not kept.
        mPath.reset();
        switch (mImageBlock.getShape()) {
            case 1: // rounded rectangle
                mShapeRect.set(0, 0, getWidth(), getHeight());
                // The radius value is a fraction of half the shorter side: 0.2 on a 300×100 view
                // gives 10 px.
                redius = (float) ((mImageBlock.getRoundCornerRadius() * Math.min(getHeight(), getWidth())) / 2.0);
                mPath.addRoundRect(mShapeRect, redius, redius, Path.Direction.CW);
                break;
            case 2: // circle
                // The circle is centered with a radius of half the shorter side, so a 300×100 view
                // is clipped to a circle of radius 50 at (150, 50).
                redius = Math.min(getHeight(), getWidth()) / 2.0f;
                mPath.addCircle(getWidth() / 2.0f, getHeight() / 2.0f, redius, Path.Direction.CW);
                break;
            case 3: // oval
                // Uses getWidth and getHeight, which are in the view's own coordinates, so the
                // oval matches the view wherever it sits in the parent.
                mShapeRect.set(0, 0, getWidth(), getHeight());
                mPath.addOval(mShapeRect, Path.Direction.CW);
                break;
        }
    }
}
