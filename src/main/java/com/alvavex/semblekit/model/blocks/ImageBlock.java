/*
 * Block showing an image file through SembleImageView, with a shape code and a corner radius. Both
 * getView overloads build the same view type: one from pagePath, the other from a content path
 * string used in its place.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.SembleImageView;

import java.io.File;

public class ImageBlock extends Block {

    @SerializedName(value = "assetFile")
    public String mImageName;

    @SerializedName(value = "corner")
    public double mRoundCornerRadius = 0;

    @SerializedName(value = "shape")
    public int mShape = None;

    @Override
    public BlockView getView(Context context, File pagePath) {
        return new SembleImageView(context, this, pagePath);
    }

    @Override
    public BlockView getView(Context context, File pagePath, String contentPath){
        // Uses contentPath in place of pagePath, which is ignored here, unlike in ParallaxBlock.
        return new SembleImageView(context, this, contentPath);
    }

    public String getImageName() {
        return mImageName;
    }

    public double getRoundCornerRadius() {
        return mRoundCornerRadius;
    }

    public int getShape() {
        return mShape;
    }
}
