package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.alvavex.svenbenny.mibkit.events.SlideShowVisibilityEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The Adapter containing the blocks of a slide show.
 *
 */
public class SlideShowAdapter extends PagerAdapter {

    public final Context mContext;

    public final DisplayImageOptions mImageDisplayOptions;

    public ArrayList<Block> mBlocks = null;

    /** The block this adapter is associated to. */
    public final SlideShowBlock mParent;

    /** The position of the last triggered slide. */
    public int mLastTriggered = -1;

    /** Should this slide show be an infinite loop, if possible. */
    public boolean mInfinite = false;

    /** Count of the real amount of slides: needed in case of repetitions */
    public int mCount = 0;

    /** The minimum number os slides we might need */
    public int mMinCount = 0;


    /**
     * \name Initialization
     * @{
     */

    /**
     * Sets the constants that will be used by the rendering of this adapter.
     *
     * \see BlockRenderer::renderBlock
     *
     * \param context : the current context
     * \param parent : the slide show block to be given at a SlideShowVisibilityEvent
     */
    public SlideShowAdapter(Context context, SlideShowBlock parent) {
        mContext = context;

        mImageDisplayOptions = (new DisplayImageOptions.Builder())
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.NONE)
                .build();

        mParent = parent;
    }

    /**
     * Set the blocks to be displayed in the slide show.
     *
     * \param blocks : the ordered list of the blocks to be displayed in an ArrayList
     */
    public void addBlocks(Collection<Block> blocks) {
        // Copies the collection so the padding added for looping does not touch the caller's
        // collection. mCount records the real slide count before any repetition.
        mBlocks = new ArrayList<Block>(blocks);
        // update the counter
        mCount = mBlocks.size();

        // notify change
        notifyDataSetChanged();
    }

    /**
     * \}
     */


    /**
     * \name Standard methods for PagerAdapter
     * @{
     */

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its own FrameLayout.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        if (mInfinite) {
            // Infinite mode reports Integer.MAX_VALUE pages. instantiateItem maps these positions
            // back onto the blocks.
            return mBlocks != null && mBlocks.size() > 0 ? Integer.MAX_VALUE : 0;
        }

        return mBlocks != null ? mBlocks.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The position is reduced modulo the list size so large infinite positions wrap. For
        // example, position 7 with 3 blocks shows block 1.
        final Context appContext = mContext.getApplicationContext();
        final FrameLayout frameLayout = new FrameLayout(appContext);

        // Render the block
        final Block block = mBlocks.get(position % mBlocks.size());
        final int width = block.getWidth();
        final int height = block.getHeight();
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        // Slide-show offsets are added to the left and top margins only.
        layoutParams.setMargins(block.getMarginLeft() + block.getSlideShowOffsetX(),
                block.getMarginTop() + block.getSlideShowOffsetY(),
                block.getMarginRight(),
                block.getMarginBottom());
        BlockRenderer.renderBlock(mContext, frameLayout, block, layoutParams, 1.0f, mImageDisplayOptions, null);

        // return the block
        container.addView(frameLayout);
        return frameLayout;
    }

    /**
     * \}
     */


    /**
     * Returns the Block at the given index.
     */
    public Block getBlock(int position) {
        // Indexes the possibly padded list directly, with no wrapping.
        return mBlocks.get(position);
    }

    /**
     * Forces the PagerAdapter to update it's list of items.
     */
    @Override
    public void notifyDataSetChanged() {
        if (mInfinite && mBlocks != null && mCount > 0) {
            // In infinite mode, once mBlocks is set and mCount is above 0, copies of the
            // leading blocks are appended: mCount 3 and mMinCount 7 give len 6, so the list grows
            // to 9.
            if (mBlocks.size() < mMinCount) {
                int len = (mMinCount / mCount) * (mCount);
                for (int i = 0; i < len; ++i) {
                    mBlocks.add(mBlocks.get(i));
                }
            }
        }

        super.notifyDataSetChanged();
    }

    public void setInfinite(boolean infinite) {
        mInfinite = infinite;
        notifyDataSetChanged();
    }

	public boolean isInfinite() {
		return mInfinite;
	}

    public void setMinCount(int minCount) {
        mMinCount = minCount;
        notifyDataSetChanged();
    }

    public int getRealCount() {
        // Reports the count before padding, not the padded list size.
        return mBlocks == null ? 0 : mCount;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // Posts a visibility event only when the primary page changes, since setPrimaryItem is
        // called repeatedly for the same page.
        if (mBlocks != null && mLastTriggered != position) {
            mLastTriggered = position;
            EventBus.getDefault().post(new SlideShowVisibilityEvent(mParent, position, container));
        }
    }
}
