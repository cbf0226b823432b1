/*
 * Computes a vertical position for every block of a tower, along with the total height, and then
 * renders the blocks at those positions. calculateLayout runs once in the constructor and fills
 * mTops, each block's calculated top margin and mTowerHeight. getBlockTop, getTowerHeight and
 * renderBlocks all read these stored results, so they show the layout as it was when
 * calculateLayout last ran.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the blocks of a tower one below the other and renders them into the tower's content
 * view. A block whose hang offset is -1 takes its height in the column; a block with a hang
 * offset hangs that far below the top of the block before it and takes no room of its own.
 * Each block's calculated top margin (its top in the tower plus the top border) is stored on the
 * block, so jumps can scroll to it.
 */
public class TowerScrollAdapter {

    public Activity mActivity;
    public float mScale;
    public DisplayImageOptions mImageOptions;
    /**
     * Never null: a null list from the caller is replaced by an empty one, which gives zero tops
     * and a height of 0.
     */
    public List<Block> mBlocks;
    public IssueBorder mIssueBorder;
    public String mMibVersion;
    /**
     * Indexed like mBlocks: mTops[i] is the top of block i within the tower content, without the
     * border.
     */
    public int[] mTops;
    public int mTowerHeight;

    public TowerScrollAdapter(Activity activity, float scale, DisplayImageOptions imageOptions, List<Block> blocks,
            IssueBorder issueBorder, String mibVersion) {
        mActivity = activity;
        mScale = scale;
        mImageOptions = imageOptions;
        mBlocks = blocks != null ? blocks : new ArrayList<Block>();
        mIssueBorder = issueBorder;
        mMibVersion = mibVersion;
        calculateLayout();
    }

    /**
     * Example with a border height of 10: block A has height 100 and hang -1, block B has height
     * 50 and hang 20, and block C has height 200 and hang -1. A gets top 0 and flow becomes 100. B
     * hangs at 0+20=20. C gets top 100 and flow becomes 300. The tops are 0, 20 and 100, the
     * stored margins are 10, 30 and 110, and the tower height is 300.
     */
    public void calculateLayout() {
        mTops = new int[mBlocks.size()];
        int flow = 0;
        // Top of the last block that took room in the column; it stays 0 for hanging blocks that
        // come before any such block.
        int lastTop = 0;
        int bottom = 0;
        int borderHeight = mIssueBorder != null ? mIssueBorder.mBorderHeight : 0;
        for (int i = 0; i < mBlocks.size(); i++) {
            Block block = mBlocks.get(i);
            int top;
            if (block.getHangOffset() == -1) {
                top = flow;
                flow += block.getHeight();
                lastTop = top;
            } else {
                // A hanging block does not advance flow, so the next flowing block starts directly
                // below the previous flowing one.
                top = lastTop + block.getHangOffset();
            }
            mTops[i] = top;
            block.setCalculatedTopMargin(top + borderHeight);
            // The lowest edge of all blocks, hanging ones included, is tracked because a hanging
            // block can reach past flow.
            bottom = Math.max(bottom, top + block.getHeight());
        }
        // For example, a single flowing block of height 100 followed by a block of height 80
        // hanging at offset 50 gives flow 100 and bottom 130, so the height is 130.
        mTowerHeight = Math.max(flow, bottom);
    }

    public int getCount() {
        return mBlocks.size();
    }

    public Block getBlock(int position) {
        return mBlocks.get(position);
    }

    /** Top of the block at position, in the tower's content. */
    public int getBlockTop(int position) {
        return mTops[position];
    }

    /**
     * Height of the whole tower content.
     */
    public int getTowerHeight() {
        return mTowerHeight;
    }

    /**
     * Height of the whole tower content (the same as getTowerHeight).
     */
    public int getTotalHeight() {
        return getTowerHeight();
    }

    /**
     * Renders every block into the tower's content view at its place.
     */
    public List<View> renderBlocks(ViewGroup content) {
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < mBlocks.size(); i++) {
            Block block = mBlocks.get(i);
            FrameLayout.LayoutParams params = mIssueBorder != null
                    ? RenderUtils.getCalculatedLayoutParams(block, mIssueBorder)
                    : new FrameLayout.LayoutParams(block.getWidth(), block.getHeight());
            // The height and vertical position always come from this layout, whatever the
            // border-based params held; topMargin uses the top without the border, unlike the
            // block's calculated top margin.
            params.height = block.getHeight();
            params.topMargin = mTops[i];
            params.bottomMargin = 0;
            views.addAll(BlockRenderer.renderBlock(mActivity, content, block, params, mScale, mImageOptions,
                    mIssueBorder));
        }
        return views;
    }
}
