/*
 * Holds the settings and child blocks of a slideshow, and builds the paging view for it in
 * getView. getView creates mPager, mAdapter and, when enabled, mPageIndicator, and then pushes the
 * stored settings into them. Until getView has run, mPager is null, so start, stop,
 * getCurrentSlide and handleAction do nothing or return -1. handleAction turns navigation action
 * strings into pager moves. The parcel round trip carries the Uri, the flags, the autoplay
 * interval, the transition type and duration, and the blocks. The indicator colours and the view
 * id are not carried, so they come back as 0 and -1.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.alvavex.svenbenny.mibkit.pagetransformers.FadeInPageTransformer;
import com.alvavex.svenbenny.mibkit.pagetransformers.FadePageTransformer;
import com.alvavex.svenbenny.mibkit.pagetransformers.InstantPageTransformer;
import com.alvavex.svenbenny.mibkit.utils.ViewIdGenerator;
import com.alvavex.svenbenny.mibkit.views.SlideShowPageIndicator;
import com.alvavex.svenbenny.mibkit.views.SlideShowViewPager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlideShowBlock extends AbstractBlockItem {

    /**
     * These action strings are compared exactly in handleAction. The pattern
     * "$slideshow-slide-<digits>" is handled separately through mSlideIndexPattern.
     */
    public static final String SLIDESHOW_SLIDE_FIRST = "$slideshow-slide-first";
    public static final String SLIDESHOW_SLIDE_LAST = "$slideshow-slide-last";
    public static final String SLIDESHOW_SLIDE_NEXT = "$slideshow-slide-next";
    public static final String SLIDESHOW_SLIDE_PREVIOUS = "$slideshow-slide-previous";

    /**
     * These are transition codes for mTransitionType, and getTransitionTypeFromString produces
     * them from names. Any other value gets the generic scroll duration in getView and no page
     * transformer.
     */
    public static final int TRANSITION_NONE = 0;
    public static final int TRANSITION_SLIDE = 1;
    public static final int TRANSITION_FADE = 2;
    public static final int TRANSITION_FADEIN = 3;

    public boolean mShowPageIndicator;
    /**
     * A colour value of 0 means unset: getView only applies a colour to the indicator when it is
     * nonzero, so the indicator otherwise keeps its own colours.
     */
    public int mIndicatorColor = 0;
    public int mCurrentIndicatorColor = 0;
    public boolean mUserScrollable;
    public boolean mAutoPlay;
    /**
     * A value of 0 is replaced in getView by the resource default, and that replacement is stored
     * back into this field.
     */
    public int mAutoPlayInterval;
    public int mTransitionType;
    /**
     * A value of -1 means unset. getView raises any value below the default duration of the chosen
     * transition up to that default.
     */
    public int mTransitionDuration;
    public boolean mLooping;
    public ArrayList<Block> mBlocks;
    public SlideShowViewPager mPager;
    public SlideShowAdapter mAdapter;
    public SlideShowPageIndicator mPageIndicator;
    public FrameLayout mFrameLayout;
    /**
     * A value of -1 means no id has been generated yet, and getViewId fills it in lazily.
     */
    public int mViewId;
    /**
     * getView forces this to false for TRANSITION_NONE whatever value was set.
     */
    public boolean mUseSmoothScroll;

    /**
     * The pattern captures the digits after the prefix, so "$slideshow-slide-3" yields "3" and
     * "$slideshow-slide-x" does not match.
     */
    public Pattern mSlideIndexPattern = Pattern.compile("^\\$slideshow-slide-(\\d+)$");

    public SlideShowBlock() {
        mShowPageIndicator = false;
        mUserScrollable = false;
        mAutoPlay = false;
        mAutoPlayInterval = 0;
        mTransitionType = TRANSITION_NONE;
        mLooping = false;
        mBlocks = new ArrayList<>();
        mAdapter = null;
        mPager = null;
        mPageIndicator = null;
        mFrameLayout = null;
        mViewId = -1;
        mUseSmoothScroll = true;
        mTransitionDuration = -1;
    }

    /**
     * Only the Parcel constructor sets the view id to -1 here. The pager, adapter and views stay
     * null until getView, and the indicator colours stay 0.
     */
    public SlideShowBlock(Parcel in) {
        mViewId = -1;
        readFromParcel(in);
    }

    /**
     * The read order must mirror writeToParcel field for field: Uri, five flag bytes, three ints,
     * then the block list.
     */
    private void readFromParcel(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mShowPageIndicator = in.readByte() > 0;
        mUserScrollable = in.readByte() > 0;
        mAutoPlay = in.readByte() > 0;
        mLooping = in.readByte() > 0;
        mUseSmoothScroll = in.readByte() > 0;
        mAutoPlayInterval = in.readInt();
        mTransitionType = in.readInt();
        mTransitionDuration = in.readInt();
        mBlocks = in.readArrayList(Block.class.getClassLoader());
    }

    public void addBlock(Block slide) {
        mBlocks.add(slide);
    }

    public int getAutoPlayInterval() {
        return mAutoPlayInterval;
    }

    public List<Block> getBlocks() {
        return mBlocks;
    }

    public int getCurrentIndicatorColor() {
        return mCurrentIndicatorColor;
    }

    /**
     * The method returns -1 before getView has created the pager. After that it returns the
     * pager's current position.
     */
    public int getCurrentSlide() {
        int index = -1;
        if (mPager != null) {
            index = mPager.getCurrentItem();
        }
        return index;
    }

    public int getIndicatorColor() {
        return mIndicatorColor;
    }

    public boolean getShowPageIndicator() {
        return mShowPageIndicator;
    }

    public int getTransitionDuration() {
        return mTransitionDuration;
    }

    public int getTransitionType() {
        return mTransitionType;
    }

    public boolean getUserScrollable() {
        return mUserScrollable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public View getView(Context context) {
        // The resource default replaces the interval only when none was set, and because it is
        // written back, later calls keep it.
        if (mAutoPlayInterval == 0) {
            Resources res = context.getResources();
            mAutoPlayInterval = res.getInteger(R.integer.default_slideShow_autoPlayInterval);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with no parent, so the caller is responsible for attaching the
        // returned FrameLayout.
        mFrameLayout = (FrameLayout) inflater.inflate(R.layout.slideshow, null);
        mPager = (SlideShowViewPager) mFrameLayout.findViewById(R.id.view_pager);

        Resources resources = context.getResources();
        int offscreenPageLimit = resources.getInteger(R.integer.default_slideShow_offscreenPageLimit);
        mPager.setOffscreenPageLimit(offscreenPageLimit);
        mAdapter = new SlideShowAdapter(context, this);
        mAdapter.addBlocks(mBlocks);
        mAdapter.setInfinite(mLooping);

        // When looping, the adapter is asked for at least 2 × limit + 1 pages, which covers the
        // current page plus the offscreen pages kept on each side. For example, a limit of 2 gives
        // at least 5.
        if (mLooping) {
            mAdapter.setMinCount(offscreenPageLimit * 2 + 1);
        }
        mPager.setAdapter(mAdapter);

        // The indicator is only looked up and wired when it is shown, so mPageIndicator stays null
        // otherwise.
        if (mShowPageIndicator) {
            mPageIndicator = (SlideShowPageIndicator) mFrameLayout.findViewById(R.id.slideShowPageIndicator);
            // The page colour and the stroke colour both take mIndicatorColor, and the current
            // page's fill takes mCurrentIndicatorColor.
            if (mIndicatorColor != 0) {
                mPageIndicator.setPageColor(mIndicatorColor);
                mPageIndicator.setStrokeColor(mIndicatorColor);
            }
            if (mCurrentIndicatorColor != 0) {
                mPageIndicator.setFillColor(mCurrentIndicatorColor);
            }
            mPageIndicator.setViewPager(mPager);
            mPager.setPageIndicator(mPageIndicator);
        }

        // The default duration starts as the generic scroll duration, and each transition case
        // below may override it. TRANSITION_SLIDE falls through to the default label's break, and
        // no transformer is set for it.
        int defaultTransitionDuration = resources.getInteger(R.integer.default_slideShow_pageTransition_scrollDuration);
        switch (mTransitionType) {
            case TRANSITION_NONE:
                mUseSmoothScroll = false;
                defaultTransitionDuration = 0;
                // With no transition, the pages switch instantly: smooth scrolling is turned off
                // and the minimum duration becomes 0.
                mPager.setPageTransformer(false, new InstantPageTransformer());
                break;
            case TRANSITION_FADE:
                mPager.setPageTransformer(false, new FadePageTransformer());
                defaultTransitionDuration = resources.getInteger(R.integer.default_slideShow_fadePageTransition_scrollDuration);
                break;
            case TRANSITION_FADEIN:
                // The fade-in transformer is given the pager position at the moment the
                // transformer is created.
                mPager.setPageTransformer(false, new FadeInPageTransformer(mPager.getCurrentItem()));
                defaultTransitionDuration = resources.getInteger(R.integer.default_slideShow_slidePageTransition_scrollDuration);
                break;
            case TRANSITION_SLIDE:
                defaultTransitionDuration = resources.getInteger(R.integer.default_slideShow_slidePageTransition_scrollDuration);
            default:
                break;
        }

        /* if the effect duration the user set is lesser than how much is needed, we should use our
        /* calculated duration. otherwise, use the duration the user set */
        mTransitionDuration = mTransitionDuration < defaultTransitionDuration ? defaultTransitionDuration : mTransitionDuration;
        // The raised value is written back to mTransitionDuration. For example, a set value of 200
        // with a fade default of 500 becomes 500, a set value of 800 stays 800, and an unset -1
        // under TRANSITION_NONE becomes 0.
        mPager.setAutoScrollDuration(mTransitionDuration);

        mPager.setUserCanScroll(mUserScrollable);
        // Autoplay is only configured here, and start() is what actually begins it.
        mPager.setAutoPlayInterval(mAutoPlayInterval);
        mPager.setSmoothScroll(mUseSmoothScroll);
        return mFrameLayout;
    }

    /**
     * The id is generated once on first request and then reused, so repeated calls return the same
     * id.
     */
    public int getViewId() {
        if (mViewId == -1) {
            mViewId = ViewIdGenerator.generateViewId();
        }
        return mViewId;
    }

    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    public boolean isLooping() {
        return mLooping;
    }

    @Override
    public void handleAction(String action) {
        // Actions are ignored when they are empty or arrive before getView has created the pager.
        if (!TextUtils.isEmpty(action) && mPager != null) {
            if (SLIDESHOW_SLIDE_FIRST.equals(action)) {
                mPager.setCurrentItem(0);
            }else if (SLIDESHOW_SLIDE_LAST.equals(action)) {
                // The last slide is taken from the adapter's getRealCount. The next and previous
                // actions step one position from the pager's current item.
                mPager.setCurrentItem(mAdapter.getRealCount() - 1);
            }else if (SLIDESHOW_SLIDE_NEXT.equals(action)) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }else if (SLIDESHOW_SLIDE_PREVIOUS.equals(action)) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }else {
                // jump to the block whose slide index matches the action
                Matcher matcher = mSlideIndexPattern.matcher(action);
                if (matcher.matches()) {
                    String index = matcher.group(1);
                    // The loop scans adapter positions from 0 to getRealCount() - 1 and jumps,
                    // without animation, to the first block whose slide index string equals the
                    // captured digits. For example, "$slideshow-slide-2" goes to the first block
                    // with slide index "2", which may not sit at position 2. The comparison is
                    // between strings, so "02" does not match "2".
                    for (int i = 0; i < mAdapter.getRealCount(); i++) {
                        Block block = mAdapter.getBlock(i);
                        if (block != null && index.equals(block.getSlideIndex())) {
                            mPager.setCurrentItem(i, false);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.mAutoPlay = autoPlay;
    }

    public void setAutoPlayInterval(int autoPlayInterval) {
        this.mAutoPlayInterval = autoPlayInterval;
    }

    public void setCurrentIndicatorColor(int currentIndicatorColor) {
        this.mCurrentIndicatorColor = currentIndicatorColor;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.mIndicatorColor = indicatorColor;
    }

    public void setLooping(boolean loop) {
        this.mLooping = loop;
    }

    public void setShowPageIndicator(boolean show) {
        this.mShowPageIndicator = show;
    }

    public void setTransitionDuration(int duration) {
        this.mTransitionDuration = duration;
    }

    public void setTransitionType(int type) {
        this.mTransitionType = type;
    }

    public void setUserScrollable(boolean userScrollable) {
        this.mUserScrollable = userScrollable;
    }

    /**
     * mAutoPlay is pushed to the pager on every start, so a change made through setAutoPlay after
     * getView takes effect here. Before getView, start does nothing.
     */
    public void start() {
        if (mPager != null) {
            mPager.setAutoPlay(mAutoPlay);
            mPager.startAutoPlay();
        }
    }

    public void stop() {
        if (mPager != null) {
            mPager.stopAutoPlay();
        }
    }

    /**
     * The write order must match readFromParcel. Booleans are written as bytes 1 and 0 and read
     * back as true when the byte is greater than 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
        dest.writeByte((byte)(mShowPageIndicator ? 1 : 0));
        dest.writeByte((byte)(mUserScrollable ? 1 : 0));
        dest.writeByte((byte)(mAutoPlay ? 1 : 0));
        dest.writeByte((byte)(mLooping ? 1 : 0));
        dest.writeByte((byte)(mUseSmoothScroll ? 1 : 0));
        dest.writeInt(mAutoPlayInterval);
        dest.writeInt(mTransitionType);
        dest.writeInt(mTransitionDuration);
        dest.writeList(mBlocks);
    }

    public static final Parcelable.Creator<SlideShowBlock> CREATOR = new Parcelable.Creator() {
        public SlideShowBlock createFromParcel(Parcel in) {
            return new SlideShowBlock(in);
        }

        public SlideShowBlock[] newArray(int size) {
            return new SlideShowBlock[size];
        }
    };

    /**
     * The Android lint annotation restricts int parameters marked with it to the four TRANSITION_
     * codes.
     */
    @IntDef({TRANSITION_NONE, TRANSITION_SLIDE, TRANSITION_FADE, TRANSITION_FADEIN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TransitionType {};

    /**
     * Names are matched ignoring case, and a null or unknown name maps to TRANSITION_NONE. For
     * example, "Fade" gives 2 and "dissolve" gives 0.
     */
    public static int getTransitionTypeFromString(String type) {
        int transitionType = TRANSITION_NONE;
        if (type != null) {
            if (type.equalsIgnoreCase("slide")) {
                transitionType = TRANSITION_SLIDE;
            }else if (type.equalsIgnoreCase("fade")) {
                transitionType = TRANSITION_FADE;
            }else if (type.equalsIgnoreCase("fadein")) {
                transitionType = TRANSITION_FADEIN;
            }else if (type.equalsIgnoreCase("none")) {
                transitionType = TRANSITION_NONE;
            }
        }
        return transitionType;
    }
}
