/*
 * Base view for one block of a page: it holds the block, places itself in layoutView and routes
 * taps to whatever handler findGridHandler finds. layoutView must run before mRect is read, since
 * getActualRect, renderRect and scrollPositionChanged all use it. An unpinned block takes its rect
 * from its group view or the block before it, while pinned blocks follow scrolling through
 * scrollPositionChanged.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alvavex.semblekit.LinkHandler;
import com.alvavex.semblekit.LongPressEventHandler;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.utils.Rect;

public class BlockView extends FrameLayout implements Comparable<BlockView> {
    public static final String TAG = BlockView.class.getSimpleName();
    /**
     * This is shared by every BlockView and set through setFragmentManager. The listeners below
     * dereference it on each tap, so it must be set before any tap happens.
     */
    public static FragmentManager mFragmentManager;
    public final Block mBlock;
    /**
     * When set, layoutView asks this group for the rect of an unpinned block instead of asking the
     * previous block.
     */
    public GroupView mGroupView;
    public Rect mRect;

    public BlockView(Context context, Block block){
        super(context);
        mBlock = block;

        // Only linked blocks get click, long-click and ripple handling; the rest ignore taps.
        if(mBlock.hasLink()){
            setTouchEvent(this);
        }

        setBackgroundColor(Color.TRANSPARENT);
    }

    public static void setFragmentManager(FragmentManager fm){
        mFragmentManager = fm;
    }

    /**
     * The fragment tagged "Grid" in the given manager; without one, the fragment showing the view
     * (a host may add its page under another tag), else the view's context (PageActivity is
     * itself the handler).
     */
    public static Object findGridHandler(FragmentManager fm, View view) {
        Fragment fragment = fm != null ? fm.findFragmentByTag("Grid") : null;
        if (fragment == null) {
            // FragmentManager.findFragment throws IllegalStateException when the view is not
            // inside a fragment; that case falls through to the view's context.
            try {
                fragment = FragmentManager.findFragment(view);
            } catch (IllegalStateException notInAFragment) {
                fragment = null;
            }
        }
        return fragment != null ? fragment : view.getContext();
    }

    public Rect getActualRect(){
        return mRect;
    }

    public Block getBlock(){
        return mBlock;
    }

    public OnClickListener getOnClickListener(){
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler is looked up on every tap rather than stored, so the fragment
                // current at tap time receives the link.
                Object fragment = findGridHandler(mFragmentManager, BlockView.this);
                if(fragment instanceof LinkHandler){
                    ((LinkHandler) fragment).onLinkActivated(mBlock , BlockView.this);
                }
            }
        };
    }

    public OnLongClickListener getOnLongClickListener(){
        return new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Object fragment = findGridHandler(mFragmentManager, BlockView.this);
                if(fragment instanceof LongPressEventHandler){
                    ((LongPressEventHandler) fragment).onLongPressActivated();
                }
                // Returning true consumes the long press, so no click fires after it, even when no
                // handler was found.
                return true;
            }
        };
    }

    public boolean isPinned(){
        return mBlock.pinning() != 0;
    }

    public BlockView layoutView(BlockView mPreviousBlock, Point containerSize) {
        //Designed frame first
        mRect = mBlock.getRect().designedFrame(containerSize.x);

        // Case 1 keeps the designed frame as is; case 2 pins to the bottom, with the gap measured
        // as a fraction of container width: in a 1080x1920 container, a 200 px tall block with
        // pinning bottom 0.1 gets top 1920 - 200 - 108 = 1612 and bottom 1812.
        switch (mBlock.pinning()){
            case 1:
                break;
            case 2:
                //bottom
                mRect.top = containerSize.y - mRect.getHeight() - (containerSize.x * mBlock.getPinningBottom());
                mRect.bottom = containerSize.y - (containerSize.x * mBlock.getPinningBottom());
                break;
            default:

                if(mGroupView != null){
                    mRect = mGroupView.renderRect(mRect, containerSize.x);
                }
                else if(mPreviousBlock != null){
                    mRect = mPreviousBlock.renderRect(mRect, containerSize.x);
                }
                break;
        }

        setX(mRect.left);
        setY(mRect.top);

        // Width and height round to whole pixels, so 120.6 becomes 121, while X and Y keep their
        // fractions.
        setLayoutParams(new LayoutParams(Math.round(mRect.getWidth()), Math.round(mRect.getHeight())));

        return mPreviousBlock;
    }

    public float pxFromDp(double dp) {
        double scale = getContext().getResources().getDisplayMetrics().density;
        return (float) (dp * scale);
    }

    public void setTouchEvent(View view) {
        if (view != null) {
            view.setOnClickListener(getOnClickListener());
            view.setOnLongClickListener(getOnLongClickListener());
        }

        //Ripple effects
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[] attrs = {android.R.attr.selectableItemBackground};
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
            int backgroundResource = typedArray.getResourceId(0, 0);
            setForeground(getContext().getDrawable(backgroundResource));
        }
    }

    public void touchEventHandler(View v) {
        Object fragment = findGridHandler(mFragmentManager, this);
        if(fragment instanceof LinkHandler){
            ((LinkHandler) fragment).onLinkActivated(mBlock , this);
        }
    }

    /**
     * Recomputes the designed frame for the given width, without pinning or group and chain
     * adjustments, and leaves mRect untouched.
     */
    public Rect originalRect(float width){
        return mBlock.getRect().designedFrame(width);
    }

    @Override
    public int compareTo(@NonNull BlockView another) {
        return mBlock.compareTo(another.mBlock);
    }

    /**
     * Ignores both arguments and returns this view's laid-out rect; layoutView of the following
     * block takes that as its own rect.
     */
    public Rect renderRect(Rect parent , float width) {
        return mRect;
    }

    public void scrollPositionChanged(int x, int y, int oldX, int oldY){
        // Pinned blocks are shifted by the scroll offset so they hold their place on screen: a top
        // of 100 with y scrolled to 300 gives Y 400.
        if (isPinned()){
            setY(getActualRect().top + y);
            setX(getActualRect().left + x);
        }
    }
}
