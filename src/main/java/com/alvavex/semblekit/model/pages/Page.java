/*
 * Model of one page read from JSON: its id, a type taken from the "class" key, title, background
 * color, bottom margin and an ordered list of blocks. The background color string is converted
 * through SembleColor.rgba, and hasBackLink asks each block in turn whether it links back.
 */
package com.alvavex.semblekit.model.pages;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.utils.SembleColor;

import java.io.Serializable;
import java.util.List;

public class Page implements Serializable {
    @SerializedName("pageId")
    public String mPageId;
    @SerializedName("class")
    public String mPageType;
    @SerializedName("backgroundColor")
    public String mBackgroundColor;
    @SerializedName("title")
    public String mTitle;
    @SerializedName("content")
    public List<Block> mBlocks;
    @SerializedName("bottomMargin")
    public float mBottomMargin;

    public int getBackgroundColor() {
        return SembleColor.rgba(mBackgroundColor);
    }

    public List<Block> getBlocks() {
        return mBlocks;
    }

    /**
     * Widens the stored float to double.
     */
    public double getBottomMargin() {
        return mBottomMargin;
    }

    public String getPageId() {
        return mPageId;
    }

    public String getPageType() {
        return mPageType;
    }
    public String getTitle() {
        return mTitle;
    }
    /**
     * Stops at the first block that reports a back link. It skips null entries, which
     * BlockDeserializer returns for unknown block classes. An empty list gives false, and mBlocks
     * itself must be non-null or the loop throws.
     */
    public boolean hasBackLink() {
        boolean hasBack = false;
        for (Block block : mBlocks) {
            if (block != null && block.hasBackLink()) {
                hasBack = true;
                break;
            }
        }
        return hasBack;
    }
}
