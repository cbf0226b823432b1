/*
 * Presents the slides of a deck as a vertical pager and routes taps, double taps and long presses
 * on the current page. Each gesture either goes to an interactive child view or is posted as an
 * app-wide event on the EventBus. Touches pass through onInterceptTouchEvent and onTouchEvent into
 * a GestureDetector, whose TouchGestureListener probes the pager with MIBUtils.checkTouchArea to
 * decide whether a zoomable or interactive child keeps the gesture. Animated jumps to another
 * slide use a separate Scroller, driven from computeScroll through a fake drag; when it ends, the
 * item is set directly and the listener is notified once. mFirstLayout is reset on attach and
 * cleared after the first layout, and it controls both the initial onPageSelected(0) callback and
 * the recording of mRestorePosition. SavedState adds the view's alpha to the pager's saved state.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Scroller;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.adapters.DeckAdapter;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.pagetransformers.FadePageTransformer;
import com.alvavex.svenbenny.mibkit.pdf.ZoomListView;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.HashSet;

import zoom.ZoomLayout;

public class DeckViewPager extends VerticalViewPager {

    public static final String LOG_TAG = DeckViewPager.class.getSimpleName();

    /**
     * Index the running transition lands on; computeScroll sets it as the current item once the
     * transition scroller finishes.
     */
    public int mTransitionTarget;
    public boolean mCompact;
    /**
     * Passed to MIBUtils.getHotZone in handleSingleTap together with mDisplayMetrics, mIssueBorder
     * and mCompact.
     */
    public float mHotZoneMargin;
    public IssueBorder mIssueBorder;
    public GestureDetector mGestureDetector;
    public DisplayMetrics mDisplayMetrics;

    /**
     * Copy of the listener given to setOnPageChangeListener, so computeScroll can detach and
     * reattach it and onLayout can fire the first selection.
     */
    public ViewPager.OnPageChangeListener mOnPageChangeListener;

    /**
     * The parent's own scroller, read by reflection in init; it stays null if that lookup fails.
     * It is only used to abort a running settle before a transition starts.
     */
    public Scroller mDefaultScroller;
    /**
     * Non-null only while a transition from setCurrentItem(int, Transition) is pending;
     * computeScroll nulls it when it finishes and then falls back to the parent's scrolling.
     */
    public Scroller mTransitionScroller;
    public DeckAdapter mAdapter;
    /**
     * True from construction and after every attach, until the first onLayout completes.
     */
    public boolean mFirstLayout = true;

    /**
     * When set, single taps outside interactive views post no hot zone event, and double taps and
     * long presses post nothing.
     */
    public boolean mIsTOC = false;
    /**
     * Only forwarded as the position in DoubleTapEvent; -1 until setVerticalPosition is called.
     */
    public int mVerticalPosition = -1;
    /**
     * Item requested before the first layout, or -1 for none; onRestoreInstanceState checks it.
     */
    public int mRestorePosition = -1;

    /**
     * True only while dispatchTouchEventFromVertical runs. onTouchEvent then feeds the gesture
     * detector but skips the pager's own scrolling.
     */
    public boolean mTouchIsDispatchedFromVertical = false;

    public DeckViewPager(Context context) {
        super(context);
        init();
    }

    public DeckViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Dispatches a touch with the flag set, so onTouchEvent only runs gesture detection and
     * returns false, leaving the paging itself to the caller.
     */
    public boolean dispatchTouchEventFromVertical(MotionEvent ev) {
        mTouchIsDispatchedFromVertical = true;
        boolean handled = super.dispatchTouchEvent(ev);
        mTouchIsDispatchedFromVertical = false;
        return handled;
    }

    /**
     * Checks whether the touch falls inside a popup area that is currently invisible.
     */
    public boolean checkIfPopUpInVisible(MotionEvent e) {
        // The page holder is looked up by using the current item index as a view id. If it is
        // null, nothing can match and the method returns false.
        ViewGroup holder = (ViewGroup) findViewById(getCurrentItem());
        View popupView;
        // Uses BlockRenderer's shared popup ids; a popup counts only if it is registered in
        // tempPopMap and a view with its derived id lies under one of the holder's direct
        // children.
        for (String popupId : BlockRenderer.tempPopupIds) {
            popupView = BlockRenderer.tempPopMap.get(popupId);
            if (holder != null) {
                if (holder.getVisibility() == View.VISIBLE) {
                    for (int i = 0; i < holder.getChildCount(); i++) {
                        View childView = holder.getChildAt(i);
                        View view = childView.findViewById(RenderUtils.getValidHashIdFromString(popupId));
                        if ((view != null) && (popupView != null)) {
                            Rect rect = new Rect();
                            view.getGlobalVisibleRect(rect);
                            // Compares the touch's raw coordinates with the popup view's global
                            // visible rect; a hit counts only while that view is INVISIBLE.
                            if (rect.contains((int) e.getRawX(), (int) e.getRawY())) {
                                if (view.getVisibility() == View.INVISIBLE) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void computeScroll() {
        // While a transition scroller exists it replaces the parent's scrolling. Each frame moves
        // the fake drag toward the scroller position and requests another frame until the scroller
        // ends.
        if (mTransitionScroller != null) {
            if (mTransitionScroller.computeScrollOffset()) {
                if (isFakeDragging()) {
                    // The drag amount is the current scrollY minus the scroller's Y; for example,
                    // scrollY 0 with the scroller at 300 passes -300.
                    fakeDragBy(getScrollY() - mTransitionScroller.getCurrY());
                }
                ViewCompat.postInvalidateOnAnimation(this);
            }
            if (mTransitionScroller.isFinished()) {
                LogUtils.d(LOG_TAG, "transition is done");
                // Cleared first, so isTransitioning reports false and later computeScroll calls go
                // to the parent.
                mTransitionScroller = null;
                if (isFakeDragging()) {
                    // The listener is detached while the fake drag ends and the target is set
                    // without animation, so it misses the intermediate callbacks. It is then
                    // restored and told once about the target page. The page transformer is
                    // removed, so a fade lasts only for the transition.
                    ViewPager.OnPageChangeListener temp = mOnPageChangeListener;
                    setOnPageChangeListener(null);
                    endFakeDrag();
                    setCurrentItem(mTransitionTarget, false);
                    setPageTransformer(false, null);
                    setOnPageChangeListener(temp);
                    if (temp != null) {
                        temp.onPageSelected(mTransitionTarget);
                    }
                }
            }
        } else {
            super.computeScroll();
        }
    }

    /**
     * Get total count of slides in the deck.
     *
     * @return Total slide count.
     */
    public int getCount() {
        // Zero when no adapter has been set.
        if (mAdapter == null) return 0;
        return mAdapter.getCount();
    }

    /**
     * Get slide held in current position.
     *
     * @return Slide instance.
     */
    public Slide getCurrentSlide() {
        // Null when there is no adapter.
        return mAdapter != null ? mAdapter.getSlide(getCurrentItem()) : null;
    }

    /**
     * Checks the current page in a fixed order: clickable area, inline popup, image sequence,
     * video. The first view hit takes the tap and the method returns true. Clickable areas, popups
     * and videos whose grandparent is a SlideShowViewPager are passed over here; image sequences
     * are not. Otherwise, unless in TOC mode, the tap's hot zone is posted as a HotZoneEvent.
     */
    public boolean handleSingleTap(MotionEvent ev) {
        ViewGroup holder = (ViewGroup) findViewById(getCurrentItem());

        ClickableAreaBlock.ClickableAreaView clickable = (ClickableAreaBlock.ClickableAreaView)
                MIBUtils.checkTouchArea(holder, ev, ClickableAreaBlock.ClickableAreaView.class, 0);
        if (clickable != null && !isInsideSlideShow(clickable)) {
            // The context is handed to the clickable area before its click runs.
            clickable.setContext(getContext());
            clickable.callOnClick();
            return true;
        }

        InlinePopupView popup = (InlinePopupView) MIBUtils.checkTouchArea(holder, ev, InlinePopupView.class, 0);
        if (popup != null && !isInsideSlideShow(popup)) {
            // The popup receives the original event so it can handle the touch itself.
            popup.dispatchTouchEvent(ev);
            return true;
        }

        ImageSequenceView seq = (ImageSequenceView) MIBUtils.checkTouchArea(holder, ev, ImageSequenceView.class, 0);
        if (seq != null) {
            seq.dispatchTouchEvent(ev);
            return true;
        }

        AlvaVexVideoView video = (AlvaVexVideoView) MIBUtils.checkTouchArea(holder, ev, AlvaVexVideoView.class, 0);
        if (video != null && !isInsideSlideShow(video)) {
            video.callOnClick();
            return true;
        }

        // In TOC mode a tap on no interactive view is left unhandled and no hot zone event is
        // posted.
        if (mIsTOC) {
            return false;
        }

        // The zone is computed from the display metrics, the margin, the issue border and the
        // compact flag. Whatever zone results is posted, and the tap counts as handled.
        int zone = MIBUtils.getHotZone(ev, mDisplayMetrics, mHotZoneMargin, mIssueBorder, mCompact, "bLayer");
        HotZoneEvent event = new HotZoneEvent();
        event.mZone = zone;
        EventBus.getDefault().post(event);
        return true;
    }

    /**
     * True once onLayout has run since the last attach.
     */
    public boolean hasLayout() {
        return !mFirstLayout;
    }

    /**
     * Called from both constructors. If the reflective lookup of the parent's private mScroller
     * fails, the failure is only printed and mDefaultScroller stays null, so transitions then skip
     * aborting it.
     */
    public void init() {
        mGestureDetector = new GestureDetector(getContext(), new TouchGestureListener());
        mDisplayMetrics = getContext().getResources().getDisplayMetrics();
        try {
            Field f = VerticalViewPager.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            mDefaultScroller = (Scroller) f.get(this);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        mRestorePosition = -1;
    }

    /**
     * Looks exactly two levels up: returns true only when the view's grandparent is a
     * SlideShowViewPager, so deeper nesting is not detected.
     */
    public boolean isInsideSlideShow(View view) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            parent = parent.getParent();
            if (parent != null && SlideShowViewPager.class.isInstance(parent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts out treating the touch as empty and clears that for a clickable area, an opaque image
     * pixel or a web view, each probed with the given margin. A clickable area whose id matches a
     * registered block id returns false at once. One overlapping an invisible registered popup
     * returns true at once, even though it was hit.
     */
    public boolean isTouchOnEmpty(MotionEvent event, int margin) {
        ViewGroup holder = (ViewGroup) findViewById(getCurrentItem());
        boolean emptyArea = true;

        ClickableAreaBlock.ClickableAreaView clickable = (ClickableAreaBlock.ClickableAreaView)
                MIBUtils.checkTouchArea(holder, event, ClickableAreaBlock.ClickableAreaView.class, margin);
        if (clickable != null) {
            HashSet<String> blocks = BlockRenderer.tempBlockIds;
            HashSet<String> popups = BlockRenderer.tempPopupIds;

            for (String blockId : blocks) {
                // Block ids are turned into view ids with RenderUtils.getValidHashIdFromString and
                // compared with the hit area's id.
                View view = holder.findViewById(RenderUtils.getValidHashIdFromString(blockId));
                if ((view != null) && (view.getId() == clickable.getId())) {
                    // It's clickable
                    return false;
                }
            }

            for (String popupId : popups) {
                View view;
                View popupView = BlockRenderer.tempPopMap.get(popupId);
                for (int i = 0; i < holder.getChildCount(); i++) {
                    View childView = holder.getChildAt(i);
                    view = childView.findViewById(RenderUtils.getValidHashIdFromString(popupId));
                    if ((view != null) && (popupView != null)) {
                        Rect rect = new Rect();
                        view.getGlobalVisibleRect(rect);
                        Rect clickableRect = new Rect();
                        clickable.getGlobalVisibleRect(clickableRect);
                        // Rect.intersect shrinks rect to the overlap; only its boolean result
                        // matters here.
                        if (rect.intersect(clickableRect)) {
                            if (view.getVisibility() == View.INVISIBLE) {
                                // Touching a popup
                                return true;
                            }
                        }
                    }
                }
            }
            // Touching a clickable area
            emptyArea = false;
        }

        // An image counts only if touchOnOpaque reports an opaque pixel under the touch, so
        // transparent parts of an image still count as empty.
        ImageView imageView = (ImageView) MIBUtils.checkTouchArea(holder, event, ImageView.class, margin);
        if ((imageView != null) && MIBUtils.touchOnOpaque(imageView, event)) {
            // Touching an opaque part of an image
            emptyArea = false;
        }

        WebView webView = (WebView) MIBUtils.checkTouchArea(holder, event, WebView.class, margin);
        if (webView != null) {
            emptyArea = false;
        }

        return emptyArea;
    }

    /**
     * Returns true for the first of these found under the touch on the current page: slideshow
     * pager, TouchImageView, ZoomLayout, ZoomListView, image sequence, web view. Each check
     * returns as soon as it hits, so interactiveArea is still false when the next check runs, and
     * each result is just whether that one view was found.
     */
    public boolean isTouchOnInteractiveBlock(MotionEvent ev) {
        ViewGroup holder = (ViewGroup) findViewById(getCurrentItem());
        boolean interactiveArea = false;

        SlideShowViewPager slideshow = (SlideShowViewPager) MIBUtils.checkTouchArea(holder, ev, SlideShowViewPager.class, 0);
        interactiveArea = interactiveArea || (slideshow != null);
        if (interactiveArea) {
            return true;
        }

        TouchImageView touchImageView = (TouchImageView) MIBUtils.checkTouchArea(holder, ev, TouchImageView.class, 0);
        interactiveArea = interactiveArea || (touchImageView != null);
        if (interactiveArea) {
            return true;
        }

        ZoomLayout zoomLayout = (ZoomLayout) MIBUtils.checkTouchArea(holder, ev, ZoomLayout.class, 0);
        interactiveArea = interactiveArea || (zoomLayout != null);
        if (interactiveArea) {
            return true;
        }

        ZoomListView zoomListView = (ZoomListView) MIBUtils.checkTouchArea(holder, ev, ZoomListView.class, 0);
        interactiveArea = interactiveArea || (zoomListView != null);
        if (interactiveArea) {
            return true;
        }

        ImageSequenceView imageSequenceView = (ImageSequenceView) MIBUtils.checkTouchArea(holder, ev, ImageSequenceView.class, 0);
        interactiveArea = interactiveArea || (imageSequenceView != null);
        if (interactiveArea) {
            return true;
        }

        MIBUtils.checkTouchArea(holder, ev, ImageSequenceView.class, 0);
        interactiveArea = interactiveArea || (imageSequenceView != null);
        if (interactiveArea) {
            return true;
        }

        WebView webView = (WebView) MIBUtils.checkTouchArea(holder, ev, WebView.class, 0);
        interactiveArea = interactiveArea || (webView != null);
        return interactiveArea;
    }

    /**
     * Check if a transition is currently being performed.
     *
     * @return True if transition is in progress, false otherwise.
     */
    public boolean isTransitioning() {
        // Turns false as soon as the scroller ends, even before computeScroll clears it.
        return mTransitionScroller != null && !mTransitionScroller.isFinished();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reset so the next layout fires the initial selection callback again and setCurrentItem
        // records mRestorePosition.
        mFirstLayout = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the touch is over both a WebView and an ImageView, the event is intercepted if the
        // image comes later in the holder's child order than the web view. Both views must be
        // direct children of the current holder.
        WebView webView = (WebView) MIBUtils.checkTouchArea(this, ev, WebView.class, 0);
        if (webView != null) {
            ImageView imgView = (ImageView) MIBUtils.checkTouchArea(this, ev, ImageView.class, 0);
            ViewGroup holder = (ViewGroup) findViewById(getCurrentItem());
            if (holder != null && imgView != null) {
                int webViewIndex = holder.indexOfChild(imgView);
                int imgViewIndex = holder.indexOfChild(webView);
                if (webViewIndex != -1 && imgViewIndex != -1) {
                    if (webViewIndex > imgViewIndex) {
                        return true;
                    }
                }
            }
        }

        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Treat errors from the pager's touch handling as consumed
            return true;
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After the first layout since attach, onPageSelected(0) is fired to announce the starting
        // page, but only when the pager sits on item 0.
        if (mFirstLayout && (mOnPageChangeListener != null) && (getCurrentItem() == 0)) {
            mOnPageChangeListener.onPageSelected(0);
        }
        mFirstLayout = false;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State not written by this class goes straight to the parent.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;

        // If an item was set in code before the first layout, the parent's saved position is
        // overwritten with the current item. For example, after setCurrentItem(5) a saved position
        // of 2 becomes the current item, so the restore does not undo the choice made in code.
        if (mRestorePosition != -1) {
            VerticalViewPager.SavedState verticalSaveState = (VerticalViewPager.SavedState) savedState.getSuperState();
            if (verticalSaveState != null) {
                verticalSaveState.position = getCurrentItem();
            }
        }
        super.onRestoreInstanceState(savedState.getSuperState());
        // Alpha is reapplied after the parent restores its pager state.
        setAlpha(savedState.alpha);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the parent state and adds the current alpha.
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.alpha = this.getAlpha();
        return savedState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The gesture detector sees every event first, including those from
        // dispatchTouchEventFromVertical; its return value is ignored here.
        mGestureDetector.onTouchEvent(event);
        if (mTouchIsDispatchedFromVertical) {
            return false;
        }

        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // Treat errors from the pager's touch handling as consumed
            return true;
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Null is allowed; any adapter that is not a DeckAdapter is rejected before the parent
        // sees it, so the cast below cannot fail.
        if (adapter != null && !DeckAdapter.class.isInstance(adapter)) {
            throw new IllegalArgumentException("Adapter must be a " + DeckAdapter.class.getSimpleName());
        }
        super.setAdapter(adapter);
        mAdapter = (DeckAdapter) adapter;
    }

    /**
     * Sets the compact flag used for hot zone detection.
     *
     * @param compact Whether or not the compact layout is used.
     */
    public void setCompact(boolean compact) {
        mCompact = compact;
    }

    @Override
    public void setCurrentItem(int item) {
        // The requested item is remembered only before the first layout.
        if (mFirstLayout) {
            mRestorePosition = item;
        }
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mFirstLayout) {
            mRestorePosition = item;
        }
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * Sets the current slide with a transition effect.
     *
     * @param item       Index of the target slide.
     * @param transition Transition to use to go to target slide.
     */
    public void setCurrentItem(int item, Transition transition) {
        // Returns early only when the pager is already on the item and no transition is running. A
        // running transition is force-finished so a new one starts from the current scroll, and
        // the parent's settle is aborted so two scrollers do not move the pager at once.
        if ((item == getCurrentItem()) && ((mTransitionScroller == null) || mTransitionScroller.isFinished())) return;
        if ((mTransitionScroller != null) && !mTransitionScroller.isFinished()) {
            mTransitionScroller.forceFinished(true);
        }
        if ((mDefaultScroller != null) && !mDefaultScroller.isFinished()) {
            mDefaultScroller.abortAnimation();
        }

        Context context = getContext();
        if (context == null) {
            LogUtils.e(LOG_TAG, "Unable to preform transition, context is null");
            return;
        }

        FadePageTransformer transformer = null;
        if (transition != null) {
            // Easing 0 uses a linear interpolator, 1 decelerate, 2 accelerate; any other value, or
            // no transition at all, uses accelerate-decelerate.
            switch (transition.getEasing()) {
                case 0: {
                    mTransitionScroller = new Scroller(context, new LinearInterpolator());
                    break;
                }

                case 1: {
                    mTransitionScroller = new Scroller(context, new DecelerateInterpolator());
                    break;
                }

                case 2: {
                    mTransitionScroller = new Scroller(context, new AccelerateInterpolator());
                    break;
                }

                default: {
                    mTransitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
                    break;
                }
            }

            // Effect 1 is a fade
            if (transition.getEffect() == 1) {
                transformer = new FadePageTransformer();
            }
        } else {
            mTransitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
        }

        // A transformer is installed only for the fade; computeScroll removes the page transformer
        // when the fake drag ends.
        if (transformer != null) {
            setPageTransformer(false, transformer);
        }

        mTransitionTarget = item;
        int sx = getScrollX();
        int sy = getScrollY();
        Slide targetSlide = getCurrentSlide();
        // The distance is the target index times the height of the slide at the current item,
        // minus the current scroll. For example, item 3, height 1024 and scrollY 1024 give dy
        // 2048, covered in 350 ms.
        int dy = (item * targetSlide.getHeight()) - sy;
        mTransitionScroller.startScroll(sx, sy, sx, dy, 350);
        // A fake drag lets computeScroll move the pager with fakeDragBy; posting an invalidate
        // schedules the first computeScroll.
        if (!isFakeDragging()) {
            beginFakeDrag();
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        mDisplayMetrics = displayMetrics;
    }

    public void setHotZoneMargin(float hotZoneMargin) {
        mHotZoneMargin = hotZoneMargin;
    }

    public void setIssueBorder(IssueBorder border) {
        mIssueBorder = border;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Also stored here, so computeScroll and onLayout can reach the listener.
        super.setOnPageChangeListener(listener);
        mOnPageChangeListener = listener;
    }

    public void setTOC(boolean flag) {
        mIsTOC = flag;
    }

    public void setVerticalPosition(int position) {
        mVerticalPosition = position;
    }

    /**
     * Setup class for saving state
     */
    public static class SavedState extends VerticalViewPager.SavedState {
        public float alpha;
        /**
         * Built with ParcelableCompat so the class loader reaches the two-argument constructor.
         */
        public static final Creator<DeckViewPager.SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<DeckViewPager.SavedState>() {
            @Override
            public DeckViewPager.SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new DeckViewPager.SavedState(in, loader);
            }

            @Override
            public DeckViewPager.SavedState[] newArray(int size) {
                return new DeckViewPager.SavedState[size];
            }
        });

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public String toString() {
            return "DeckViewPager.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " alpha=" + alpha
                    + "}";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Alpha is written after the parent's data; the Parcel constructor must read it back
            // in the same order.
            dest.writeFloat(alpha);
        }

        public SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            alpha = in.readFloat();
        }
    }

    /**
     * Receives callbacks from mGestureDetector. Double and single taps over a TouchImageView,
     * ZoomLayout or ZoomListView return false, leaving those views to handle them. Probing uses
     * the whole pager rather than only the current holder.
     */
    public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mIsTOC) {
                return false;
            }

            TouchImageView touchImageView = (TouchImageView) MIBUtils.checkTouchArea(DeckViewPager.this, e, TouchImageView.class, 0);
            if (touchImageView != null) {
                return false;
            }

            ZoomLayout zoomLayout = (ZoomLayout) MIBUtils.checkTouchArea(DeckViewPager.this, e, ZoomLayout.class, 0);
            if (zoomLayout != null) {
                return false;
            }

            ZoomListView zoomListView = (ZoomListView) MIBUtils.checkTouchArea(DeckViewPager.this, e, ZoomListView.class, 0);
            if (zoomListView != null) {
                return false;
            }

            LogUtils.d(LOG_TAG, "DoubleTap!");
            DoubleTapEvent event = new DoubleTapEvent();
            // Posts mVerticalPosition, which is -1 unless setVerticalPosition was called.
            event.mPosition = mVerticalPosition;
            EventBus.getDefault().post(event);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mIsTOC) {
                return;
            }

            LogUtils.d(LOG_TAG, "longPress!");
            // Posted for any long press on the pager unless in TOC mode.
            EventBus.getDefault().post(new LongPressEvent());
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Reports true only for mostly vertical movement, for example distanceX 3 and
            // distanceY 10; onTouchEvent ignores the detector's results.
            return Math.abs(distanceX) < Math.abs(distanceY);
        }

        /**
         * Runs only after the double-tap timeout has passed, so it never fires for the first tap
         * of a double tap. TOC mode is checked later in handleSingleTap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            LogUtils.d(LOG_TAG, "singletap!");

            TouchImageView touchImageView = (TouchImageView) MIBUtils.checkTouchArea(DeckViewPager.this, e, TouchImageView.class, 0);
            if (touchImageView != null) {
                return false;
            }

            ZoomLayout zoomLayout = (ZoomLayout) MIBUtils.checkTouchArea(DeckViewPager.this, e, ZoomLayout.class, 0);
            if (zoomLayout != null) {
                return false;
            }

            ZoomListView zoomListView = (ZoomListView) MIBUtils.checkTouchArea(DeckViewPager.this, e, ZoomListView.class, 0);
            if (zoomListView != null) {
                return false;
            }

            return handleSingleTap(e);
        }
    }
}
