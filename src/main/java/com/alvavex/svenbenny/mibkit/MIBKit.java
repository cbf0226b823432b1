/*
 * Owns the reader view of one issue and keeps its pager, overlay pager and scrubber on the same
 * vertical. createIssueView must run first because it sets every field, and the event handlers
 * return early while mPager or mAdapter is still null. Every change of position goes through
 * onVerticalSelected, which the pager's listener calls and createIssueView calls once for the
 * opening page. Positions are pager positions: with readMibBackwards, list index i is shown at
 * count - 1 - i, and getPositionOfVertical and showOverlayOf convert between the two.
 */
package com.alvavex.svenbenny.mibkit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.adapters.ScrubberAdapter;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.mibkit.views.OverlayViewPager;
import com.alvavex.svenbenny.mibkit.views.ScrubberView;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Entry point of the MIB reader: builds the view of a parsed issue (R.layout.issue_view) with a
 * horizontal pager of its verticals (IssueViewPager over an IssueViewerAdapter), the overlay
 * verticals on top of it (OverlayViewPager over an OverlayAdapter) and the scrubber of vertical
 * thumbnails in a drawer at the bottom.
 * <p>
 * While the view is attached it drives the reader through the event bus: it announces the
 * selected vertical (a sticky VerticalSelectedEvent, which starts the vertical's media), turns
 * taps on the edge hot zones into page turns and other taps into a SingleTapEvent, follows jumps
 * (JumpEvent, SearchJumpEvent) and swaps in verticals that finished downloading.
 */
public class MIBKit {
    public static final String LOG_TAG = MIBKit.class.getSimpleName();

    /** Hot zone of a tap on the left edge. */
    public static final int HOT_ZONE_LEFT = 1;
    /** Hot zone of a tap on the top edge. */
    public static final int HOT_ZONE_TOP = 2;
    /** Hot zone of a tap on the right edge. */
    public static final int HOT_ZONE_RIGHT = 4;

    /**
     * Set by createIssueView; onVerticalSelected and the lookups read the vertical and overlay
     * lists from it.
     */
    public MIBIssue mMibIssue;
    /**
     * Null when the issue is read only from disk; then every VerticalDownloadedEvent refreshes the
     * adapter.
     */
    public String mIssueUrl;
    public boolean mReadMibBackwards;
    public View mIssueView;
    public IssueViewPager mPager;
    public OverlayViewPager mOverlayPager;
    public ScrubberView mScrubber;
    public IssueViewerAdapter mAdapter;
    public OverlayAdapter mOverlayAdapter;

    /**
     * Creates the view of an issue read from local files only (no download source).
     */
    public View createIssueView(Fragment fragment, Activity activity, int page, MIBIssue mibIssue,
            boolean readMibBackwards) {
        // The issue URL and user agent are both passed as null.
        return createIssueView(fragment, activity, page, mibIssue, null, null, readMibBackwards);
    }

    /**
     * Creates the view of an issue.
     *
     * @param fragment         the fragment that shows the view; its child fragment manager holds the
     *                         verticals
     * @param activity         the host activity, or null for the fragment's own
     * @param page             pager position to open at
     * @param mibIssue         the parsed issue
     * @param issueUrl         where missing verticals are downloaded from, or null when every
     *                         vertical is on disk
     * @param userAgent        user agent for downloads and remote images
     * @param readMibBackwards whether the verticals run right to left
     */
    public View createIssueView(Fragment fragment, Activity activity, int page, MIBIssue mibIssue,
            String issueUrl, String userAgent, boolean readMibBackwards) {
        // The fragment must already be attached, or getActivity returns null and the next lines
        // fail.
        if (activity == null) {
            activity = fragment.getActivity();
        }
        mMibIssue = mibIssue;
        mIssueUrl = issueUrl;
        mReadMibBackwards = readMibBackwards;

        // The renderer is set up before any vertical can render.
        RenderUtils.initRenderer(activity.getApplicationContext(), userAgent);

        // Inflated without a parent; the caller adds the returned view to its own hierarchy.
        mIssueView = LayoutInflater.from(activity).inflate(R.layout.issue_view, null);
        mPager = (IssueViewPager) mIssueView.findViewById(R.id.pager);
        mOverlayPager = (OverlayViewPager) mIssueView.findViewById(R.id.overlay);
        mScrubber = (ScrubberView) mIssueView.findViewById(R.id.scrubber);

        // Favorite callbacks reach the adapter only when the activity implements
        // FavoriteCallbacks; otherwise the adapter gets null.
        FavoriteCallbacks callbacks = activity instanceof FavoriteCallbacks ? (FavoriteCallbacks) activity : null;
        mAdapter = new IssueViewerAdapter(fragment.getChildFragmentManager(), mibIssue, callbacks, activity,
                issueUrl, userAgent, readMibBackwards);
        // Keeps one vertical alive on each side of the current one, the smallest limit ViewPager
        // allows.
        mPager.setOffscreenPageLimit(1);
        mPager.setAdapter(mAdapter);

        // Overlay verticals lie over the issue's pages; without any the overlay pager stays out.
        if (mibIssue.getOverlay() != null && mibIssue.getOverlay().size() > 0) {
            mOverlayAdapter = new OverlayAdapter(fragment.getChildFragmentManager(), mibIssue, readMibBackwards);
            mOverlayPager.setAdapter(mOverlayAdapter);
            mOverlayPager.setVisibility(View.VISIBLE);
        } else {
            mOverlayPager.setVisibility(View.GONE);
        }

        mScrubber.setAdapter(new ScrubberAdapter(activity.getResources(), mibIssue, readMibBackwards));
        mScrubber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Scrubber positions are pager positions, so a tapped thumbnail maps straight to a
                // page, and the page change listener then announces it.
                mPager.setCurrentItem(position);
            }
        });

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onVerticalSelected(position);
            }
        });

        int count = mAdapter.getCount();
        // Clamps the requested page into range: with 5 verticals, page 9 opens at 4 and page -2 at
        // 0, and an empty issue opens at 0.
        final int start = count > 0 ? Math.max(0, Math.min(page, count - 1)) : 0;
        mPager.setCurrentItem(start, false);
        // The pager reports no selection for the page it opens at, so it is announced here.
        onVerticalSelected(start);

        // Bus registration follows attachment, so a detached view gets no events; registerSticky
        // also delivers any matching sticky event posted earlier.
        mIssueView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The check stops a repeated attach from registering twice, which EventBus rejects
                // with an exception.
                if (!EventBus.getDefault().isRegistered(MIBKit.this)) {
                    EventBus.getDefault().registerSticky(MIBKit.this);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getDefault().unregister(MIBKit.this);
            }
        });

        return mIssueView;
    }

    /**
     * Tells the verticals (and the host) which vertical is now shown. The event is sticky so a
     * vertical whose view is created later still learns it is the selected one.
     */
    public void onVerticalSelected(int position) {
        LogUtils.d(LOG_TAG, "vertical selected: " + position);
        VerticalSelectedEvent event = new VerticalSelectedEvent();
        event.mPosition = position;
        event.mIssueGUID = mMibIssue.getIssueGUID();
        EventBus.getDefault().postSticky(event);

        // Only a different position is pushed to the scrubber, so a page change that the scrubber
        // started does not select its item again.
        if (mScrubber != null && mScrubber.getSelectedItemPosition() != position) {
            mScrubber.setSelection(position);
        }
        // mOverlayAdapter is null when the issue has no overlays, and then the overlay pager stays
        // gone.
        if (mOverlayAdapter != null) {
            showOverlayOf(position);
        }
    }

    /**
     * Shows the overlay vertical that the vertical at the pager position names, or hides the
     * overlay pager when it names none.
     */
    public void showOverlayOf(int position) {
        List<VerticalListElement> verticals = mMibIssue.getVerticalList();
        List<VerticalListElement> overlays = mMibIssue.getOverlay();
        // An out-of-range position, such as 0 in an empty issue, leaves the overlay as it is.
        if (position < 0 || position >= verticals.size()) {
            return;
        }
        // Turns the pager position back into a list index: with 4 verticals read backwards,
        // position 0 is element 3.
        VerticalListElement element = verticals.get(mReadMibBackwards ? verticals.size() - 1 - position : position);
        int overlayIndex = -1;
        if (element.getOverlay() != null) {
            for (int i = 0; i < overlays.size(); i++) {
                // Matches the element's overlay name against each overlay's id, and the first
                // match wins.
                if (element.getOverlay().equals(overlays.get(i).getId())) {
                    overlayIndex = i;
                    break;
                }
            }
        }
        if (overlayIndex < 0) {
            mOverlayPager.setVisibility(View.GONE);
            return;
        }
        mOverlayPager.setVisibility(View.VISIBLE);
        // The overlay pager runs in the same direction: with 3 overlays read backwards, overlay
        // index 0 is shown at position 2.
        mOverlayPager.setCurrentItem(mReadMibBackwards ? overlays.size() - 1 - overlayIndex : overlayIndex, false);
    }

    /**
     * Pager position of the vertical with the given id or link, or -1.
     */
    public int getPositionOfVertical(String verticalId) {
        List<VerticalListElement> verticals = mMibIssue.getVerticalList();
        for (int i = 0; i < verticals.size(); i++) {
            VerticalListElement element = verticals.get(i);
            // Matching on either id or link lets a jump path use both, and the first element that
            // matches wins.
            if (verticalId.equals(element.getId()) || verticalId.equals(element.getLink())) {
                return mReadMibBackwards ? verticals.size() - 1 - i : i;
            }
        }
        return -1;
    }

    /**
     * Taps on the left or right edge turn the page; any other tap shows or hides the chrome.
     */
    public void onEventMainThread(HotZoneEvent event) {
        if (mPager == null || !mPager.isShown()) {
            return;
        }
        // HOT_ZONE_TOP, like any zone other than left or right, reaches the else branch and
        // becomes a SingleTapEvent.
        if (event.mZone == HOT_ZONE_LEFT) {
            // Edge taps stop at the ends rather than wrapping, so a left tap on the first page
            // does nothing.
            if (mPager.getCurrentItem() > 0) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        } else if (event.mZone == HOT_ZONE_RIGHT) {
            if (mPager.getCurrentItem() < mAdapter.getCount() - 1) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        } else {
            EventBus.getDefault().post(new SingleTapEvent());
        }
    }

    /**
     * Jumps to a vertical: by path ("/verticalId" or "/verticalId/blockId") or, without a path, to
     * the pager position it carries. A block in the path is scrolled to once the vertical shows.
     */
    public void onEventMainThread(JumpEvent event) {
        if (mPager == null) {
            return;
        }
        // Removing the sticky copy makes each jump run once instead of being delivered again on
        // the next registerSticky.
        EventBus.getDefault().removeStickyEvent(event);

        if (event.mPath == null) {
            // A position outside the adapter's range is ignored.
            if (event.mVerticalPosition >= 0 && event.mVerticalPosition < mAdapter.getCount()) {
                mPager.setCurrentItem(event.mVerticalPosition, false);
            }
            return;
        }

        String path = event.mPath;
        // Leading slashes are stripped, so "//v1/b2" and "v1/b2" give the same parts, ["v1",
        // "b2"].
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String[] parts = path.split("/");
        // A path made only of slashes becomes empty and splits into a single empty part, which is
        // caught here.
        if (parts.length == 0 || parts[0].length() == 0) {
            return;
        }
        int position = getPositionOfVertical(parts[0]);
        if (position < 0) {
            LogUtils.d(LOG_TAG, "No vertical for jump " + event.mPath);
            return;
        }
        // The scroll event is posted sticky before the page change, so the vertical at that
        // position still receives it when its view is created later. Example: "/v1/b2/open"
        // scrolls v1 to block b2 with the action open.
        if (parts.length > 1 && parts[1].length() > 0) {
            ScrollToBlockEvent scrollEvent = new ScrollToBlockEvent();
            scrollEvent.mPosition = position;
            scrollEvent.mBlockID = parts[1];
            scrollEvent.mAction = parts.length > 2 ? parts[2] : null;
            EventBus.getDefault().postSticky(scrollEvent);
        }
        mPager.setCurrentItem(position, false);
    }

    /**
     * A search result ("verticalId/...") opens the vertical it was found in.
     */
    public void onEventMainThread(SearchJumpEvent event) {
        if (mPager == null || event.mPath == null) {
            return;
        }
        String path = event.mPath;
        int slash = path.indexOf('/');
        // Only the part before the first slash names the vertical, so "v3/p2" opens v3.
        String verticalId = slash >= 0 ? path.substring(0, slash) : path;
        int position = getPositionOfVertical(verticalId);
        if (position >= 0) {
            mPager.setCurrentItem(position, false);
        }
    }

    /**
     * A vertical of this issue finished downloading: its loading page is replaced by the vertical.
     */
    public void onEventMainThread(VerticalDownloadedEvent event) {
        if (mAdapter == null) {
            return;
        }
        // A download for another issue is ignored, but when either URL is unknown the adapter is
        // refreshed anyway.
        if (mIssueUrl == null || event.mIssueUrl == null || mIssueUrl.equals(event.mIssueUrl)) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
