/*
 * Image block rendered with ParallaxImageView instead of SembleImageView, adding a flag read
 * through isSlowerThanScroll. It overrides both getView overloads, while image name, shape and
 * radius come from ImageBlock.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.ParallaxImageView;

import java.io.File;

public class ParallaxBlock extends ImageBlock {

    @SerializedName(value = "slowerThanScroll")
    public boolean mSlowerThanScroll;

    @Override
    public BlockView getView(Context context, File pagePath) {
        return new ParallaxImageView(context, this, pagePath);
    }

    public boolean isSlowerThanScroll() {
        return mSlowerThanScroll;
    }

    @Override
    public BlockView getView(Context context, File pagePath, String contentPath){
        // Unlike ImageBlock, this overload passes both contentPath and pagePath to the view.
        return new ParallaxImageView(context, this, contentPath, pagePath);
    }
}
