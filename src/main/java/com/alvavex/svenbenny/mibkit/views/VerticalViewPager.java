/*
 * Pages a PagerAdapter vertically. Each page is measured to the pager's inner size and laid out at
 * its position times the page height, and the current page is shown by scrolling. mItems records
 * the pages that exist, and populate keeps it to the current item plus mOffscreenPageLimit pages
 * on each side, creating and destroying pages through the adapter between startUpdate and
 * finishUpdate. During a drag, touches move the scroll directly. On release, determineTargetPage
 * and settleOnPage pick a page and animate to it with mScroller, computeScroll applies each frame,
 * and completeScroll returns the pager to idle. Every scroll change is reported through
 * pageScrolled.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.core.view.ViewCompat;
import androidx.customview.view.AbsSavedState;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * A pager whose pages are stacked top to bottom and paged with vertical swipes. It takes a
 * standard {@link PagerAdapter} and reports to a {@link ViewPager.OnPageChangeListener} and a
 * {@link ViewPager.PageTransformer} like the horizontal ViewPager does. Page {@code n} is laid out
 * at {@code n * getHeight()}, and the current position is the view's scrollY. A fake drag API
 * lets code drive the scroll (DeckViewPager's slide transitions).
 */
public class VerticalViewPager extends ViewGroup {

    public static final String LOG_TAG = VerticalViewPager.class.getSimpleName();

    /**
     * Default and minimum number of pages kept on each side of the current one.
     */
    private static final int DEFAULT_OFFSCREEN_PAGES = 1;
    private static final int MAX_SETTLE_DURATION = 600; // ms
    /**
     * A swipe must travel at least this far, converted to pixels in initViewPager, before its
     * velocity can decide the page.
     */
    private static final int MIN_DISTANCE_FOR_FLING = 25; // dp

    /**
     * Scroller that settles the pager on a page. Read by reflection by DeckViewPager.
     */
    private Scroller mScroller;

    /**
     * One page the adapter created: its adapter object, its position, and whether it is kept
     * beyond the offscreen limit until the current scroll completes.
     */
    public static class ItemInfo {
        public Object object;
        public int position;
        public boolean scrolling;
    }

    public final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();

    public PagerAdapter mPagerAdapter;
    public int mCurItem;
    /**
     * A state restored while no adapter was set waits here until setAdapter; mRestoredCurItem of
     * -1 means nothing is waiting.
     */
    public int mRestoredCurItem = -1;
    public Parcelable mRestoredAdapterState = null;
    public ClassLoader mRestoredClassLoader = null;
    public PagerObserver mObserver;
    public int mOffscreenPageLimit = DEFAULT_OFFSCREEN_PAGES;

    /**
     * mInLayout is true while onMeasure populates, so new pages are added with addViewInLayout and
     * populate skips requestLayout. mFirstLayoutDone says the initial jump to the current page has
     * been applied.
     */
    public boolean mInLayout;
    public boolean mFirstLayoutDone = false;
    /**
     * While set, populate does nothing.
     */
    public boolean mPopulatePending;
    public boolean mIsBeingDragged;
    /**
     * Set once a gesture is judged horizontal, so the rest of it is left to the parent.
     */
    public boolean mIsUnableToDrag;
    public int mTouchSlop;
    public float mInitialMotionY;
    public float mLastMotionX;
    public float mLastMotionY;
    public int mActivePointerId = -1;
    public VelocityTracker mVelocityTracker;
    public int mMinimumVelocity;
    public int mMaximumVelocity;
    public int mFlingDistance;

    public boolean mFakeDragging;
    public long mFakeDragBeginTime;

    public ViewPager.OnPageChangeListener mOnPageChangeListener;
    public ViewPager.PageTransformer mPageTransformer;
    public int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public VerticalViewPager(Context context) {
        super(context);
        initViewPager();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewPager();
    }

    public void initViewPager() {
        setWillNotDraw(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        final Context context = getContext();
        mScroller = new Scroller(context, new DecelerateInterpolator());
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        final float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        // Minimum fling speed is 400 dp/s. At density 2 that is 800 px/s, and the fling distance
        // is 50 px.
        mMinimumVelocity = (int) (400 * density);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
    }

    // ------------------------------------------------------------------ adapter

    public class PagerObserver extends DataSetObserver {
        /**
         * Any adapter change, including invalidation, is handled by dataSetChanged.
         */
        @Override
        public void onChanged() {
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    }

    /**
     * Destroys every page of the old adapter and resets to page 0 at scroll 0 before switching. A
     * waiting restored state is then applied to the new adapter in place of a plain populate.
     */
    public void setAdapter(PagerAdapter adapter) {
        if (mPagerAdapter != null) {
            mPagerAdapter.unregisterDataSetObserver(mObserver);
            mPagerAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mPagerAdapter.destroyItem(this, ii.position, ii.object);
            }
            mPagerAdapter.finishUpdate(this);
            mItems.clear();
            removeAllViews();
            mCurItem = 0;
            scrollTo(0, 0);
        }

        mPagerAdapter = adapter;

        if (mPagerAdapter != null) {
            if (mObserver == null) {
                mObserver = new PagerObserver();
            }
            mPagerAdapter.registerDataSetObserver(mObserver);
            mPopulatePending = false;
            if (mRestoredCurItem >= 0) {
                // A state restored before the adapter was set is applied now.
                mPagerAdapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
                setCurrentItemInternal(mRestoredCurItem, false, true);
                mRestoredCurItem = -1;
                mRestoredAdapterState = null;
                mRestoredClassLoader = null;
            } else {
                populate();
            }
        }
    }

    public PagerAdapter getAdapter() {
        return mPagerAdapter;
    }

    /**
     * Asks the adapter where each existing page now belongs. Unchanged pages stay, removed ones
     * are destroyed, moved ones take their new position, and the current item follows the page it
     * was showing. A populate and relayout are forced when anything moved, when the window holds
     * fewer pages than it should, or when the current item is past the new end.
     */
    public void dataSetChanged() {
        if (mPagerAdapter == null) {
            return;
        }
        final int count = mPagerAdapter.getCount();
        // With limit 1 the window wants 3 pages, so with 2 pages and a count of 5 a populate is
        // needed even if nothing moved.
        boolean needPopulate = mItems.size() < mOffscreenPageLimit * 2 + 1 && mItems.size() < count;
        int newCurrItem = mCurItem;

        mPagerAdapter.startUpdate(this);
        for (int i = 0; i < mItems.size(); i++) {
            final ItemInfo ii = mItems.get(i);
            final int newPos = mPagerAdapter.getItemPosition(ii.object);

            if (newPos == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }

            if (newPos == PagerAdapter.POSITION_NONE) {
                // Removing shifts later entries down, so the index steps back to avoid skipping
                // the next one.
                mItems.remove(i);
                i--;
                mPagerAdapter.destroyItem(this, ii.position, ii.object);
                needPopulate = true;
                if (mCurItem == ii.position) {
                    // When the current page is removed, the current index is kept if it still
                    // exists, otherwise the last page is used; with a count of 0 this gives 0.
                    newCurrItem = Math.max(0, Math.min(mCurItem, count - 1));
                }
                continue;
            }

            if (ii.position != newPos) {
                if (ii.position == mCurItem) {
                    newCurrItem = newPos;
                }
                ii.position = newPos;
                needPopulate = true;
            }
        }
        mPagerAdapter.finishUpdate(this);

        if (mCurItem >= count) {
            newCurrItem = Math.max(0, count - 1);
            needPopulate = true;
        }

        if (needPopulate) {
            setCurrentItemInternal(newCurrItem, false, true);
            requestLayout();
        }
    }

    public ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    public ItemInfo infoForChild(View child) {
        if (mPagerAdapter == null) {
            return null;
        }
        for (ItemInfo ii : mItems) {
            if (mPagerAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    /**
     * Makes sure the pages around the current one exist and the ones further away are destroyed.
     */
    public void populate() {
        // Does nothing without an adapter or while mPopulatePending is set.
        if (mPagerAdapter == null || mPopulatePending) {
            return;
        }

        mPagerAdapter.startUpdate(this);

        final int count = mPagerAdapter.getCount();
        // The window is clamped to the adapter's range. Current 0, limit 1 and count 5 gives 0..1,
        // and current 4 gives 3..4. With count 0, endPos is -1 and no page is created.
        final int startPos = Math.max(0, mCurItem - mOffscreenPageLimit);
        final int endPos = Math.min(count - 1, mCurItem + mOffscreenPageLimit);

        // Destroy pages out of range.
        for (int i = 0; i < mItems.size(); i++) {
            ItemInfo ii = mItems.get(i);
            // Pages marked scrolling are kept even when out of range, so a long jump does not
            // destroy pages while the scroll passes them. completeScroll clears the mark and
            // repopulates.
            if ((ii.position < startPos || ii.position > endPos) && !ii.scrolling) {
                mItems.remove(i);
                i--;
                mPagerAdapter.destroyItem(this, ii.position, ii.object);
            }
        }

        // Create missing pages in range.
        for (int pos = startPos; pos <= endPos; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = mPagerAdapter.instantiateItem(this, pos);
                // New pages are appended, so mItems is not sorted by position and lookups scan the
                // whole list.
                mItems.add(ii);
            }
        }

        ItemInfo current = infoForPosition(mCurItem);
        // The adapter is told the current position even when no page object exists for it.
        mPagerAdapter.setPrimaryItem(this, mCurItem, current != null ? current.object : null);
        mPagerAdapter.finishUpdate(this);

        if (!mInLayout) {
            requestLayout();
        }
    }

    // ------------------------------------------------------------------ current item

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        mPopulatePending = false;
        // Animates only after the first layout, since before it there is no page height to scroll
        // through.
        setCurrentItemInternal(item, mFirstLayoutDone, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        mPopulatePending = false;
        setCurrentItemInternal(item, smoothScroll, false);
    }

    /**
     * always forces the work even when the item is unchanged; restores and data changes pass true.
     */
    public void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        if (mPagerAdapter == null || mPagerAdapter.getCount() <= 0) {
            return;
        }
        // A repeat of the current item is ignored once pages exist.
        if (!always && mCurItem == item && mItems.size() != 0) {
            return;
        }
        if (item < 0) {
            item = 0;
        } else if (item >= mPagerAdapter.getCount()) {
            item = mPagerAdapter.getCount() - 1;
        }
        // Pages between the old and the new position are kept while scrolling over them.
        final int pageLimit = mOffscreenPageLimit;
        // With limit 1, a jump from 0 to 5 marks every existing page as scrolling, so populate
        // keeps them until the move finishes.
        if (item > (mCurItem + pageLimit) || item < (mCurItem - pageLimit)) {
            for (ItemInfo ii : mItems) {
                ii.scrolling = true;
            }
        }
        // onPageSelected fires only when the item really changes: at the start of the animation
        // when smooth, otherwise just before the jump.
        final boolean dispatchSelected = mCurItem != item;
        mCurItem = item;
        populate();
        final int destY = getPageHeight() * item;
        if (smoothScroll) {
            smoothScrollTo(destY, 0);
            if (dispatchSelected && mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(item);
            }
        } else {
            if (dispatchSelected && mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(item);
            }
            // Any unfinished settle is ended first so its final position cannot override the jump.
            completeScroll();
            scrollTo(0, destY);
            pageScrolled(destY);
        }
    }

    public int getOffscreenPageLimit() {
        return mOffscreenPageLimit;
    }

    public void setOffscreenPageLimit(int limit) {
        // Values below the default are raised to it, so at least one page exists on each side.
        if (limit < DEFAULT_OFFSCREEN_PAGES) {
            limit = DEFAULT_OFFSCREEN_PAGES;
        }
        if (limit != mOffscreenPageLimit) {
            mOffscreenPageLimit = limit;
            populate();
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * Sets a transformer that is called for every attached page whenever the scroll position
     * changes. The drawing order flag is accepted for API compatibility; pages are drawn in
     * adapter order.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, ViewPager.PageTransformer transformer) {
        final boolean hadTransformer = mPageTransformer != null;
        mPageTransformer = transformer;
        if (hadTransformer && transformer == null) {
            // Undo what the last transformer did.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setAlpha(1f);
                child.setTranslationY(0f);
                child.setTranslationX(0f);
                child.setScaleX(1f);
                child.setScaleY(1f);
            }
        } else if (transformer != null) {
            pageScrolled(getScrollY());
        }
    }

    public int getPageHeight() {
        // Height of one page, the measured height inside the padding; it is zero before the first
        // measure.
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    // ------------------------------------------------------------------ scrolling

    public void setScrollState(int newState) {
        if (mScrollState == newState) {
            return;
        }
        mScrollState = newState;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(newState);
        }
    }

    /**
     * Starts the settle animation toward y. With no pages nothing happens, and with no distance
     * the pager goes straight to idle.
     */
    public void smoothScrollTo(int y, int velocity) {
        if (getChildCount() == 0) {
            return;
        }
        int sy = getScrollY();
        int dy = y - sy;
        if (dy == 0) {
            completeScroll();
            populate();
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(ViewPager.SCROLL_STATE_SETTLING);
        // At least 1, so the division below never divides by zero.
        final int pageHeight = Math.max(1, getPageHeight());
        int duration;
        velocity = Math.abs(velocity);
        // With a velocity, the duration is four times the time the distance takes at that speed:
        // 600 px at 3000 px/s gives 4 x 200 = 800 ms, capped to 600. Without one, it is 100 ms
        // plus 100 ms per page travelled, so half a page takes 150 ms.
        if (velocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs((float) dy / velocity));
        } else {
            duration = (int) ((Math.abs((float) dy) / pageHeight + 1) * 100);
        }
        duration = Math.min(duration, MAX_SETTLE_DURATION);
        mScroller.startScroll(0, sy, 0, dy, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        // Each frame applies the scroller's current y and asks for another frame until the
        // scroller finishes; then completeScroll settles the state.
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            int oldY = getScrollY();
            int y = mScroller.getCurrY();
            if (oldY != y) {
                scrollTo(getScrollX(), y);
                pageScrolled(y);
            }
            ViewCompat.postInvalidateOnAnimation(this);
            return;
        }
        completeScroll();
    }

    public void completeScroll() {
        // A settling pager is snapped to the scroller's end and set to idle. Pages marked
        // scrolling are unmarked either way. If either happened, populate runs so pages out of
        // range are finally destroyed.
        boolean needPopulate = mScrollState == ViewPager.SCROLL_STATE_SETTLING;
        if (needPopulate) {
            mScroller.abortAnimation();
            int oldY = getScrollY();
            int y = mScroller.getCurrY();
            if (oldY != y) {
                scrollTo(getScrollX(), y);
            }
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
        }
        mPopulatePending = false;
        boolean hadScrolling = false;
        for (ItemInfo ii : mItems) {
            if (ii.scrolling) {
                hadScrolling = true;
                ii.scrolling = false;
            }
        }
        if (needPopulate || hadScrolling) {
            populate();
        }
    }

    /**
     * Reports the scroll position to the listener and the page transformer.
     */
    public void pageScrolled(int ypos) {
        final int pageHeight = getPageHeight();
        if (pageHeight <= 0) {
            return;
        }
        // Splits the scroll into a page and a fraction: a height of 1000 and ypos 2350 give
        // position 2, 350 pixels, offset 0.35.
        final int position = ypos / pageHeight;
        final int offsetPixels = ypos - position * pageHeight;
        final float offset = (float) offsetPixels / pageHeight;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, offset, offsetPixels);
        }
        if (mPageTransformer != null) {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                // A page's transform position is its distance from the scroll, in pages: 0 for the
                // page in view, 1 for the next, -1 for the previous.
                final float transformPos = (float) (child.getTop() - ypos) / pageHeight;
                mPageTransformer.transformPage(child, transformPos);
            }
        }
    }

    /**
     * Scrolls by dy, clamped between the first and last page. With 3 pages of 1000 px, scrollY
     * stays within 0..2000. It always returns true.
     */
    public boolean pageScrollBy(float dy) {
        final int pageHeight = getPageHeight();
        final int count = mPagerAdapter != null ? mPagerAdapter.getCount() : 0;
        final float top = 0;
        final float bottom = Math.max(0, (count - 1) * pageHeight);
        float scrollY = getScrollY() + dy;
        if (scrollY < top) {
            scrollY = top;
        } else if (scrollY > bottom) {
            scrollY = bottom;
        }
        scrollTo(getScrollX(), (int) scrollY);
        pageScrolled((int) scrollY);
        return true;
    }

    /**
     * Picks the page to settle on after a drag: a fast or long enough swipe moves one page in its
     * direction, otherwise the nearest page wins.
     */
    public int determineTargetPage(int velocity, int totalDelta) {
        final int pageHeight = Math.max(1, getPageHeight());
        final int currentPage = getScrollY() / pageHeight;
        final float pageOffset = (float) (getScrollY() - currentPage * pageHeight) / pageHeight;
        int targetPage;
        // A fling needs both distance and speed. A finger moving up, with negative velocity, goes
        // to the page below the top one in view, and a finger moving down goes back to that top
        // page. Otherwise the offset is rounded, so page 1 at offset 0.6 gives (int)(1.6 + 0.5) =
        // 2.
        if (Math.abs(totalDelta) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
            targetPage = velocity > 0 ? currentPage : currentPage + 1;
        } else {
            targetPage = (int) (currentPage + pageOffset + 0.5f);
        }
        final int count = mPagerAdapter != null ? mPagerAdapter.getCount() : 0;
        // Clamped into the adapter's range. With no adapter, count - 1 is -1 and the result is 0.
        return Math.max(0, Math.min(targetPage, count - 1));
    }

    /**
     * Sets the new current item first so populate builds its window there, then reports the
     * selection and animates to the page.
     */
    public void settleOnPage(int page, int velocity) {
        final boolean dispatchSelected = mCurItem != page;
        mCurItem = page;
        populate();
        if (dispatchSelected && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(page);
        }
        smoothScrollTo(page * getPageHeight(), velocity);
    }

    // ------------------------------------------------------------------ fake drag

    public boolean beginFakeDrag() {
        // Refused while a real drag is in progress.
        if (mIsBeingDragged) {
            return false;
        }
        mFakeDragging = true;
        setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
        // A fake drag starts from a virtual y of 0, so mLastMotionY ends up holding the total
        // offset fed in.
        mInitialMotionY = mLastMotionY = 0;
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mFakeDragBeginTime = System.currentTimeMillis();
        return true;
    }

    public void endFakeDrag() {
        if (!mFakeDragging) {
            throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
        }
        mFakeDragging = false;
        // With a velocity of 0 no fling is possible, so the nearest page by offset is always
        // chosen.
        final int target = determineTargetPage(0, (int) (mLastMotionY - mInitialMotionY));
        settleOnPage(target, 0);
        endDrag();
    }

    /**
     * Moves the pages by the given offset: a positive value moves the content down (toward the
     * previous page), like a finger drag.
     */
    public void fakeDragBy(float yOffset) {
        if (!mFakeDragging) {
            throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
        }
        mLastMotionY += yOffset;
        // Content moving down means scrolling up, hence the negated offset.
        pageScrollBy(-yOffset);
    }

    public boolean isFakeDragging() {
        return mFakeDragging;
    }

    // ------------------------------------------------------------------ touch

    public void endDrag() {
        // Clears the drag flags and recycles the velocity tracker.
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Decides whether a gesture that starts over a page becomes a vertical drag, taking it
        // from the child.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        // The gesture is over: reset, and leave it to the child.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            mIsUnableToDrag = false;
            mActivePointerId = -1;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            return false;
        }

        // Once a gesture has been judged, its later events keep that result without repeating the
        // checks.
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) {
                return true;
            }
            if (mIsUnableToDrag) {
                return false;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                final float dy = y - mLastMotionY;
                final float yDiff = Math.abs(dy);
                final float xDiff = Math.abs(x - mLastMotionX);
                // A vertical drag must pass the slop and be more than twice the horizontal travel.
                // mLastMotionY is moved to the slop edge, so the content moves only by the
                // distance beyond the slop and does not jump.
                if (yDiff > mTouchSlop && yDiff * 0.5f > xDiff) {
                    mIsBeingDragged = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
                    mLastMotionY = dy > 0 ? mInitialMotionY + mTouchSlop : mInitialMotionY - mTouchSlop;
                    mLastMotionX = x;
                } else if (xDiff > mTouchSlop) {
                    // A horizontal move belongs to the parent (the issue pager).
                    mIsUnableToDrag = true;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                mLastMotionX = ev.getX();
                mLastMotionY = mInitialMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                mIsUnableToDrag = false;
                // Updates the scroller so a page still settling can be caught. If it is more than
                // a slop from its end it is stopped where it is and dragged; otherwise the settle
                // is finished.
                mScroller.computeScrollOffset();
                if (mScrollState == ViewPager.SCROLL_STATE_SETTLING
                        && Math.abs(mScroller.getFinalY() - mScroller.getCurrY()) > mTouchSlop) {
                    // Catch a settling page.
                    mScroller.abortAnimation();
                    mPopulatePending = false;
                    populate();
                    mIsBeingDragged = true;
                    setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
                } else {
                    completeScroll();
                    mIsBeingDragged = false;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            default:
                break;
        }

        // Every event seen here is also recorded for the fling velocity.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFakeDragging) {
            // A fake drag is in progress; the real touch is ignored.
            return true;
        }
        // With no pages, the touch is not consumed.
        if (mPagerAdapter == null || mPagerAdapter.getCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A touch down stops any settle where it is and repopulates around the current
                // item.
                mScroller.abortAnimation();
                mPopulatePending = false;
                populate();
                mLastMotionX = ev.getX();
                mLastMotionY = mInitialMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                final float y = ev.getY(pointerIndex);
                if (!mIsBeingDragged) {
                    final float yDiff = Math.abs(y - mLastMotionY);
                    final float xDiff = Math.abs(ev.getX(pointerIndex) - mLastMotionX);
                    // Here a move only has to be more vertical than horizontal, a looser test than
                    // the twice-as-vertical rule in onInterceptTouchEvent.
                    if (yDiff > mTouchSlop && yDiff > xDiff) {
                        mIsBeingDragged = true;
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        mLastMotionY = y - mInitialMotionY > 0 ? mInitialMotionY + mTouchSlop
                                : mInitialMotionY - mTouchSlop;
                        setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
                    }
                }
                if (mIsBeingDragged) {
                    // A finger moving up gives a positive delta, which scrolls toward the next
                    // page.
                    final float deltaY = mLastMotionY - y;
                    mLastMotionY = y;
                    pageScrollBy(deltaY);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mIsBeingDragged) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity in px/s for the active pointer, capped at the system maximum.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    final int initialVelocity = (int) velocityTracker.getYVelocity(mActivePointerId);
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    // If the active pointer is missing from the event, the last recorded y is used
                    // for the total distance.
                    final float y = pointerIndex >= 0 ? ev.getY(pointerIndex) : mLastMotionY;
                    final int totalDelta = (int) (y - mInitialMotionY);
                    final int nextPage = determineTargetPage(initialVelocity, totalDelta);
                    settleOnPage(nextPage, initialVelocity);
                    mActivePointerId = -1;
                    endDrag();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mIsBeingDragged) {
                    // A cancelled drag returns to the current page.
                    settleOnPage(mCurItem, 0);
                    mActivePointerId = -1;
                    endDrag();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getActionIndex();
                // A newly added finger becomes the one that drives the drag.
                mLastMotionY = ev.getY(index);
                mActivePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                final int index = ev.findPointerIndex(mActivePointerId);
                if (index >= 0) {
                    mLastMotionY = ev.getY(index);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // If the driving finger lifts, the other of the first two fingers takes over, and the
            // velocity history is cleared so the switch does not read as a fling.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionY = ev.getY(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    // ------------------------------------------------------------------ layout

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A re-attached pager jumps back to the current page at its next layout.
        mFirstLayoutDone = false;
    }

    @Override
    public void onDetachedFromWindow() {
        mScroller.abortAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager takes the size its parent offers, and every visible page is measured to
        // exactly the inner area, so all pages share one height.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        final int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        final int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY);
        // Pages are created during measure so they get measured in this same pass; mInLayout makes
        // addView avoid requesting a new layout.
        mInLayout = true;
        populate();
        mInLayout = false;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A height change from 1000 to 800 on page 3 moves scrollY from 3000 to 2400.
        if (h != oldh) {
            // Keep the current page in place when the height changes.
            completeScroll();
            scrollTo(getScrollX(), mCurItem * getPageHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int pageHeight = getPageHeight();
        final int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final ItemInfo ii = infoForChild(child);
            if (ii == null) {
                continue;
            }
            // Page n is placed n page heights below the top padding. Children the adapter does not
            // recognise are not laid out.
            final int top = getPaddingTop() + ii.position * pageHeight;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // The first layout after attaching jumps to the current page and reports it, since before
        // measuring there was no page height to scroll by.
        if (!mFirstLayoutDone) {
            scrollTo(getScrollX(), mCurItem * pageHeight);
            pageScrolled(mCurItem * pageHeight);
        }
        mFirstLayoutDone = true;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mInLayout) {
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (mPagerAdapter == null) {
            return false;
        }
        final int pageHeight = getPageHeight();
        final int scrollY = getScrollY();
        if (direction < 0) {
            // The pager can scroll up while above page 0, and down while above the last page's
            // top. A direction of 0 gives false.
            return scrollY > 0;
        } else if (direction > 0) {
            return scrollY < (mPagerAdapter.getCount() - 1) * pageHeight;
        }
        return false;
    }

    // ------------------------------------------------------------------ state

    @Override
    public Parcelable onSaveInstanceState() {
        // Saves the current item and the adapter's state. On restore, the adapter state is applied
        // before the item is set.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.position = mCurItem;
        if (mPagerAdapter != null) {
            ss.adapterState = mPagerAdapter.saveState();
        }
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        if (mPagerAdapter != null) {
            mPagerAdapter.restoreState(ss.adapterState, ss.loader);
            setCurrentItemInternal(ss.position, false, true);
        } else {
            // With no adapter yet, the values wait for setAdapter to apply them.
            mRestoredCurItem = ss.position;
            mRestoredAdapterState = ss.adapterState;
            mRestoredClassLoader = ss.loader;
        }
    }

    /**
     * Saved state of the pager: the current position and the adapter's own state.
     */
    public static class SavedState extends AbsSavedState {
        public int position;
        public Parcelable adapterState;
        public ClassLoader loader;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            // A null loader falls back to this class's loader so the adapter state can still be
            // read.
            if (loader == null) {
                loader = getClass().getClassLoader();
            }
            // Read in the same order writeToParcel writes.
            position = in.readInt();
            adapterState = in.readParcelable(loader);
            this.loader = loader;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeParcelable(adapterState, flags);
        }

        @Override
        public String toString() {
            return "VerticalViewPager.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " position=" + position + "}";
        }

        /**
         * The framework uses CREATOR to rebuild the state from a parcel, passing a class loader.
         */
        public static final Creator<SavedState> CREATOR = ParcelableCompat.newCreator(
                new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                });
    }
}
