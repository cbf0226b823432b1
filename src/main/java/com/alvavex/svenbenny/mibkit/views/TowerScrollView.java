/*
 * Scrolls a tall column of blocks and tracks which blocks lie inside the visible window, so their
 * content starts when they enter and pauses when they leave. Every scroll marks the view as
 * scrolling and reschedules a settle runnable. When the parent fragment is selected, it also
 * reruns blockVisibilityCheck, which compares the blocks now in view with mVisibleBlocks. Taps,
 * double taps and long presses are read by a gesture detector fed from both touch paths and are
 * posted on the default EventBus. init must run before taps can yield hot zone events, and the
 * content view must already be the first child when setAdapter is called.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

/**
 * The scrolling column (the "tower") of a vertical, laid over its deck (id R.id.TowerView). Its
 * only child is the TowerContentView that TowerScrollAdapter fills with the tower's blocks.
 * Transparent parts of the tower let touches through to the deck (see isTouchOnEmpty). As blocks
 * scroll into and out of view their media, HTML, slideshows and "visible" triggers are started
 * and paused, while the vertical is selected.
 */
public class TowerScrollView extends ScrollView {

    public static final String LOG_TAG = TowerScrollView.class.getSimpleName();
    /**
     * How long scrolling must pause before isScrolling reports false.
     */
    public static final int SCROLL_SETTLE_DELAY = 100; // ms

    /**
     * Told about every scroll of the tower.
     */
    public interface TowerScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public TowerScrollAdapter mAdapter;
    public TowerScrollListener mTowerScrollListener;
    public VerticalFragment mParentFragment;
    public IssueSize mIssueSize;
    public IssueBorder mIssueBorder;
    public boolean mCompact;
    public boolean mIsTOC;
    public String mIssueGuid;
    /**
     * Width of the edge hot zones, passed to MIBUtils.getHotZone.
     */
    public float mHotZoneMargin;
    /**
     * Both use -1 to mean unset: no vertical position given, no pending scroll.
     */
    public int mVerticalPosition = -1;
    public int mPendingScroll = -1;
    public boolean mIsScrolling;
    /**
     * Blocks that were in view at the last check. A block starts only when it enters this set and
     * pauses only when it leaves, so repeated checks never restart it.
     */
    public Set<Block> mVisibleBlocks = new HashSet<Block>();
    public GestureDetector mGestureDetector;

    /**
     * Runs only once no scroll has happened for SCROLL_SETTLE_DELAY ms, because each scroll
     * removes and reposts it.
     */
    public Runnable mScrollSettled = new Runnable() {
        @Override
        public void run() {
            mIsScrolling = false;
        }
    };

    public TowerScrollView(Context context) {
        this(context, null);
    }

    public TowerScrollView(Context context, AttributeSet attrs) {
        // Passes the platform scroll view style, so this constructor styles the view like a stock
        // ScrollView.
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public TowerScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The content keeps its own height instead of being stretched to the viewport.
        setFillViewport(false);
        setVerticalScrollBarEnabled(false);
        mGestureDetector = new GestureDetector(context, new TowerGestureListener());
    }

    /**
     * Sets the issue size, compact mode, issue GUID and hot zone width used for taps.
     */
    public void init(IssueSize issueSize, boolean compact, String guid, float hotZoneMargin) {
        mIssueSize = issueSize;
        mCompact = compact;
        mIssueGuid = guid;
        mHotZoneMargin = hotZoneMargin;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Without an issue size no border exists, so single taps post no hot zone events.
        if (issueSize != null) {
            mIssueBorder = new IssueBorder(dm, getResources().getConfiguration().orientation,
                    issueSize.mIssueHeight, issueSize.mIssueWidth);
        }
    }

    public void setTOC(boolean toc) {
        mIsTOC = toc;
    }

    public void setCompact(boolean compact) {
        mCompact = compact;
    }

    public void setVerticalPosition(int position) {
        mVerticalPosition = position;
    }

    public void setParentFragment(VerticalFragment fragment) {
        mParentFragment = fragment;
    }

    public void setTowerScrollListener(TowerScrollListener listener) {
        mTowerScrollListener = listener;
    }

    /**
     * Renders the adapter's blocks into the content view (the first child, added before).
     */
    public void setAdapter(TowerScrollAdapter adapter) {
        mAdapter = adapter;
        // Clearing the set means the next check treats every block in view as newly visible.
        mVisibleBlocks.clear();
        View content = getChildAt(0);
        if (adapter != null && content instanceof ViewGroup) {
            adapter.renderBlocks((ViewGroup) content);
        }
    }

    public TowerScrollAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Scrolls to the position once the content has been laid out.
     */
    public void setPendingScroll(int scrollY) {
        mPendingScroll = scrollY;
    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The scroll waits for layout because ScrollView clamps scrollTo to the content height.
        // The value is cleared before scrolling so it is applied only once.
        if (mPendingScroll >= 0) {
            final int pending = mPendingScroll;
            mPendingScroll = -1;
            scrollTo(0, pending);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mIsScrolling = true;
        removeCallbacks(mScrollSettled);
        postDelayed(mScrollSettled, SCROLL_SETTLE_DELAY);
        if (mTowerScrollListener != null) {
            mTowerScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
        // Visibility is tracked only for the selected vertical; other verticals keep their set
        // unchanged.
        if (mParentFragment != null && mParentFragment.isSelected()) {
            blockVisibilityCheck();
        }
    }

    /**
     * Same as blockVisibilityCheck(boolean) with no fullscreen media playing.
     */
    public boolean blockVisibilityCheck() {
        return blockVisibilityCheck(false);
    }

    /**
     * Starts the blocks that came into view and pauses those that left it. While the vertical is
     * not selected no block counts as visible. Fullscreen (type 2) media autostart only when
     * returningFromFullscreen is false, and starting one sets it.
     *
     * @return the new value of the fullscreen flag
     */
    public boolean blockVisibilityCheck(boolean returningFromFullscreen) {
        if (mAdapter == null) {
            return returningFromFullscreen;
        }
        // The window is the scroll range from top to bottom, and a block is in view if any part
        // overlaps it. A block spanning 900..1300 is in view for a window of 0..1000.
        boolean selected = mParentFragment != null && mParentFragment.isSelected();
        int top = getScrollY();
        int bottom = top + getHeight();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            Block block = mAdapter.getBlock(i);
            int blockTop = mAdapter.getBlockTop(i);
            int blockBottom = blockTop + block.getHeight();
            // An unselected fragment or an unmeasured view puts every block out of view, so a
            // check run then pauses everything that was started.
            boolean inView = selected && getHeight() > 0 && blockBottom > top && blockTop < bottom;
            // Hidden popups start their media when they are opened.
            if (block.getPopupInfo() != null && !block.getPopupInfo().isInitiallyVisible()) {
                inView = false;
            }

            // Only changes act: entering adds the block and starts it, leaving removes it and
            // pauses it.
            if (inView && !mVisibleBlocks.contains(block)) {
                mVisibleBlocks.add(block);
                returningFromFullscreen = onBlockVisible(block, returningFromFullscreen);
            } else if (!inView && mVisibleBlocks.contains(block)) {
                mVisibleBlocks.remove(block);
                onBlockHidden(block);
            }
        }
        return returningFromFullscreen;
    }

    /**
     * Walks the block's items and starts each one by type. Media with autostart off are skipped. A
     * fullscreen medium plays only if no fullscreen one has started on this pass or for the
     * caller. Once-per-issue and once-per-vertical media are recorded in the fragment's lists
     * before playing, and skipped when already listed. Sound effects get a fresh player, while
     * other media share the fragment's audio player.
     */
    public boolean onBlockVisible(Block block, boolean returningFromFullscreen) {
        for (AbstractBlockItem item : block.getBlockItemList()) {
            if (item instanceof MediaBlock) {
                MediaBlock media = (MediaBlock) item;
                if (media.getAutoStart() == MediaBlock.AUTOPLAY_NONE) {
                    continue;
                }
                if (media.getMediaType() == MediaBlock.MEDIA_TYPE_FULLSCREEN) {
                    if (returningFromFullscreen) {
                        continue;
                    }
                    // The flag is set before the once-checks below, so a fullscreen medium that
                    // those checks then skip still holds back later fullscreen media on this pass.
                    returningFromFullscreen = true;
                }
                if (media.getAutoStart() == MediaBlock.AUTOPLAY_ONCE_ISSUE) {
                    if (mParentFragment.getHasPlayedOnceIssueList().contains(media.getId())) {
                        continue;
                    }
                    mParentFragment.addItemHasPlayedOnceIssueList(media.getId());
                }
                if (media.getAutoStart() == MediaBlock.AUTOPLAY_ONCE_VERTICAL) {
                    if (mParentFragment.getHasPlayedOnceVerticalList().contains(media.getId())) {
                        continue;
                    }
                    mParentFragment.addItemHasPlayedOnceVerticalList(media.getId());
                }
                VerticalActionHandler.handleMediaAction(mParentFragment.getActivity(), mParentFragment.getView(),
                        media.getMediaType() == MediaBlock.MEDIA_TYPE_SOUNDEFFECT
                                ? mParentFragment.createSoundEffectPlayer() : mParentFragment.getAudioPlayer(),
                        media, VerticalActionHandler.ACTION_PLAY, mParentFragment.getVerticalId(), mIssueGuid);
            } else if (item instanceof HtmlBlock) {
                ((HtmlBlock) item).notifyInView(true);
            } else if (item instanceof ClickableAreaBlock) {
                // Areas with a Visible trigger fire every time their block enters the view, but
                // only while the fragment has an activity.
                ClickableAreaBlock area = (ClickableAreaBlock) item;
                if (area.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible
                        && mParentFragment.getActivity() != null) {
                    area.trigger(mParentFragment.getActivity());
                }
            } else if (item instanceof SlideShowBlock) {
                SlideShowBlock slideShow = (SlideShowBlock) item;
                if (slideShow.isAutoPlay()) {
                    slideShow.start();
                }
            }
        }
        return returningFromFullscreen;
    }

    /**
     * Only inline media are paused here; other media types are not touched. HTML items are told
     * they left the view, and slideshows are stopped.
     */
    public void onBlockHidden(Block block) {
        for (AbstractBlockItem item : block.getBlockItemList()) {
            if (item instanceof MediaBlock) {
                MediaBlock media = (MediaBlock) item;
                if (media.getMediaType() == MediaBlock.MEDIA_TYPE_INLINE && mParentFragment != null) {
                    VerticalActionHandler.handleMediaAction(mParentFragment.getActivity(), mParentFragment.getView(),
                            mParentFragment.getAudioPlayer(), media, VerticalActionHandler.ACTION_PAUSE,
                            null, mIssueGuid);
                }
            } else if (item instanceof HtmlBlock) {
                ((HtmlBlock) item).notifyInView(false);
            } else if (item instanceof SlideShowBlock) {
                ((SlideShowBlock) item).stop();
            }
        }
    }

    /**
     * A touch is on an empty spot of the tower unless it hits a clickable area, an opaque part of
     * an image, a web view, a video, a slideshow, an image sequence or a visible popup.
     */
    public boolean isTouchOnEmpty(MotionEvent event) {
        // Without a ViewGroup as content there is nothing to hit, so the touch counts as empty.
        View content = getChildAt(0);
        if (!(content instanceof ViewGroup)) {
            return true;
        }
        ViewGroup holder = (ViewGroup) content;

        // Clickable areas always count as content, so they are checked first.
        if (MIBUtils.checkTouchArea(holder, event, ClickableAreaBlock.ClickableAreaView.class, 0) != null) {
            return false;
        }
        // An image holds the touch only where MIBUtils.touchOnOpaque reports the point as opaque.
        ImageView imageView = (ImageView) MIBUtils.checkTouchArea(holder, event, ImageView.class, 0);
        if (imageView != null && MIBUtils.touchOnOpaque(imageView, event)) {
            return false;
        }
        // These view types hold the touch anywhere inside their bounds.
        if (MIBUtils.checkTouchArea(holder, event, WebView.class, 0) != null
                || MIBUtils.checkTouchArea(holder, event, AlvaVexVideoView.class, 0) != null
                || MIBUtils.checkTouchArea(holder, event, SlideShowViewPager.class, 0) != null
                || MIBUtils.checkTouchArea(holder, event, ImageSequenceView.class, 0) != null
                || MIBUtils.checkTouchArea(holder, event, InlinePopupView.class, 0) != null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Feeding the detector from both methods lets it see gestures that start over a child,
        // which reach this view only through onInterceptTouchEvent, as well as those that reach
        // onTouchEvent.
        mGestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Taps on the tower's paper: edge taps are hot zones, double taps toggle the tower and long
     * presses show the chrome.
     */
    public class TowerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A confirmed single tap becomes a HotZoneEvent whose zone MIBUtils computes from the tap,
         * the display metrics, the margin and the issue border. In the TOC, without a border, or
         * over a clickable area, nothing is posted and the tap is not consumed.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Clickable areas handle their own taps.
            if (mIsTOC || mIssueBorder == null || !(getChildAt(0) instanceof ViewGroup)
                    || MIBUtils.checkTouchArea((ViewGroup) getChildAt(0), e,
                    ClickableAreaBlock.ClickableAreaView.class, 0) != null) {
                return false;
            }
            HotZoneEvent event = new HotZoneEvent();
            event.mZone = MIBUtils.getHotZone(e, getResources().getDisplayMetrics(), mHotZoneMargin, mIssueBorder,
                    mCompact, "aLayer");
            EventBus.getDefault().post(event);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // In the TOC, double taps and long presses are not consumed and post nothing.
            if (mIsTOC) {
                return false;
            }
            DoubleTapEvent event = new DoubleTapEvent();
            // The event carries this tower's vertical position, which is -1 if it was never set.
            event.mPosition = mVerticalPosition;
            EventBus.getDefault().post(event);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mIsTOC) {
                return;
            }
            EventBus.getDefault().post(new LongPressEvent());
        }
    }
}
