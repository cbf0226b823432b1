/*
 * Builds a scrollable page from a JSON description on disk, or asks for a download when none is
 * there. onCreateView reads the arguments and either calls loadContent at once or posts
 * DownloadPageEvent; the onEventMainThread handlers then follow progress, completion and failure
 * for the matching page id only. loadContent parses page.json with mGson, creates a BlockView per
 * block, sorts them and calls layoutBlocks, which the block size-change callback repeats. Back,
 * web, share, phone and email links are acted on here, while every other link is posted on the
 * EventBus for the host.
 */
package com.alvavex.svenbenny.applib.gridfragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvavex.semblekit.BlockSizeChangeHandler;
import com.alvavex.semblekit.ExternalLinkHandler;
import com.alvavex.semblekit.GridAppContentSingleton;
import com.alvavex.semblekit.InternalLinkEvent;
import com.alvavex.semblekit.LinkHandler;
import com.alvavex.semblekit.LongPressEventHandler;
import com.alvavex.semblekit.R;
import com.alvavex.semblekit.activities.PageTransition;
import com.alvavex.semblekit.analytics.events.PageDownloadCompleteEvent;
import com.alvavex.semblekit.analytics.events.PausedPageEvent;
import com.alvavex.semblekit.analytics.events.ResumedPageEvent;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.FeedView;
import com.alvavex.semblekit.blockviews.SembleScrollView;
import com.alvavex.semblekit.events.DownloadCompleteEvent;
import com.alvavex.semblekit.events.DownloadFailedEvent;
import com.alvavex.semblekit.events.DownloadPageEvent;
import com.alvavex.semblekit.events.DownloadProgressEvent;
import com.alvavex.semblekit.events.LinkEvent;
import com.alvavex.semblekit.model.Tags;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.deserializer.BlockDeserializer;
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter;
import com.alvavex.semblekit.model.deserializer.RectDeserializer;
import com.alvavex.semblekit.model.deserializer.TagsDeserializer;
import com.alvavex.semblekit.model.pages.Page;
import com.alvavex.semblekit.utils.LinkParser;
import com.alvavex.semblekit.utils.Rect;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pkmmte.pkrss.Article;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shows one page of grid content (page.json in the page's folder, assets beside it) inside the
 * reader; the fragment is added under the tag "Grid", through which the block views reach it as
 * their LinkHandler, BlockSizeChangeHandler and LongPressEventHandler. Page links go to the host
 * as LinkEvent / InternalLinkEvent (the host opens the target page); a back link removes the page
 * again. It depends on semblekit only, so any reader activity can host it.
 */
public class GridPageFragment extends Fragment implements LinkHandler, BlockSizeChangeHandler,
        LongPressEventHandler {
    public static final String TAG = GridPageFragment.class.getSimpleName();
    /**
     * Argument keys written by newInstance and read back in onCreateView; a missing content dir
     * sends the page straight to the download path.
     */
    public static final String ARG_PAGE_ID = "page-id";
    public static final String ARG_CONTENT_DIR = "content-dir";
    public static final String ARG_TRANSITION_TYPE = "transition-type";

    /**
     * Filled by createBlockViews and sorted by loadContent; layoutBlocks walks it in that order,
     * so the order of this list is the layout order.
     */
    protected final ArrayList<BlockView> mBlockViews = new ArrayList<>();
    /**
     * The registered adapters decide how every Block, Date, Rect and Tags value in page.json is
     * read, so Block entries go through BlockDeserializer instead of plain reflection.
     */
    protected final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Block.class, new BlockDeserializer())
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .registerTypeAdapter(Rect.class, new RectDeserializer())
            .registerTypeAdapter(Tags.class, new TagsDeserializer())
            .create();
    protected FrameLayout mContentView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected SembleScrollView mScrollView;
    /**
     * Stays null until loadContent succeeds; layoutBlocks, onResume, onPause and the download
     * handlers all test it to tell a loaded page from one still waiting.
     */
    protected Page mPage;
    protected String mPageId;
    protected int mTransitionType;

    /**
     * Values travel in the arguments Bundle, which the framework restores when it recreates the
     * fragment, instead of in fields.
     */
    public static GridPageFragment newInstance(final String pageId, final String contentDir, final int transitionType) {
        GridPageFragment fragment = new GridPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGE_ID, pageId);
        args.putString(ARG_CONTENT_DIR, contentDir);
        args.putInt(ARG_TRANSITION_TYPE, transitionType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_page, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mScrollView = view.findViewById(R.id.scrollView);
        mContentView = view.findViewById(R.id.content);

        // Block views find this fragment (tag "Grid") through the manager it was added to.
        FragmentManager fragmentManager = getParentFragmentManager();
        // Set on the classes, not on single views, and before loadContent creates any block view.
        BlockView.setFragmentManager(fragmentManager);
        FeedView.setFragmentManager(fragmentManager);

        Bundle args = getArguments();
        mPageId = args.getString(ARG_PAGE_ID);
        // An absent transition type reads as 0.
        mTransitionType = args.getInt(ARG_TRANSITION_TYPE, 0);
        String contentDir = args.getString(ARG_CONTENT_DIR);
        File contentDirectory = contentDir != null ? new File(contentDir) : null;
        try {
            // Only page.json is checked; an existing folder without it counts as not downloaded.
            if (contentDirectory != null && new File(contentDirectory, "page.json").exists()) {
                loadContent(contentDirectory);
            } else {
                // No local content yet: show the spinner and ask the host for a download.
                mSwipeRefreshLayout.setRefreshing(true);
                EventBus.getDefault().post(new DownloadPageEvent(mPageId));
            }
        } catch (IOException e) {
            Log.d(TAG, "Unable to load content", e);
            mSwipeRefreshLayout.setRefreshing(true);
            EventBus.getDefault().post(new DownloadPageEvent(mPageId));
        }
        return view;
    }

    /**
     * Adds a view per block in page order; blocks without a view are skipped.
     */
    public ArrayList<BlockView> createBlockViews(File contentDirectory) {
        // Every block resolves its files against contentDirectory/assets, e.g. /x/page7/assets for
        // content dir /x/page7.
        File assetsDirectory = new File(contentDirectory, "assets");
        mBlockViews.ensureCapacity(mPage.getBlocks().size());
        for (Block block : mPage.getBlocks()) {
            if (block == null) {
                continue;
            }
            BlockView blockView = block.getView(getActivity(), assetsDirectory);
            if (blockView != null) {
                mBlockViews.add(blockView);
                // Views are added in page order; the later sort changes only the list order used
                // for layout, not the child order.
                mContentView.addView(blockView);
            }
        }
        return mBlockViews;
    }

    protected void loadContent(File contentDirectory) throws IOException {
        // The reader is closed in finally, so a parse error thrown by Gson does not leave the file
        // open.
        FileReader reader = new FileReader(new File(contentDirectory, "page.json"));
        try {
            mPage = mGson.fromJson(reader, Page.class);
        } finally {
            reader.close();
        }
        mContentView.setBackgroundColor(mPage.getBackgroundColor());
        createBlockViews(contentDirectory);
        // Once content is shown, pull-to-refresh is switched off; the spinner is used only while a
        // download runs.
        mSwipeRefreshLayout.setEnabled(false);
        // Each block is laid out after the one before it, so they are sorted first.
        Collections.sort(mBlockViews);
        layoutBlocks();
    }

    /**
     * Usable area is the full display minus the status bar, e.g. 1080 x 1920 with a 63 px bar
     * gives 1080 x 1857; when the dimension is not found (id 0) the full height is used.
     */
    private Point getViewSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels - statusBarHeight);
    }

    protected void layoutBlocks() {
        // Called from onBlockSizeChange too, which can fire before a page is loaded or after the
        // view is gone; then nothing is laid out.
        if (mPage == null || mContentView == null) {
            return;
        }
        Point viewSize = getViewSize();
        BlockView previous = null;
        float contentHeight = 0;
        // Each layoutView gets the view returned by the call before it and returns the one the
        // next block is placed after, so the first block gets null.
        for (BlockView blockView : mBlockViews) {
            previous = blockView.layoutView(previous, viewSize);
            Rect actualRect = blockView.getActualRect();
            // Content height is the lowest bottom of any block, not that of the last one, since a
            // shorter later block may end above an earlier one.
            if (actualRect.bottom > contentHeight) {
                contentHeight = actualRect.bottom;
            }
        }
        // The bottom margin is a fraction of the width, e.g. 0.05 on a 1080 px wide screen adds 54
        // px.
        contentHeight += mPage.getBottomMargin() * viewSize.x;
        // The page is at least one screen tall: content of 1500.4 px on a 1857 px screen gives a
        // minimum height of 1857.
        mContentView.setMinimumHeight(Math.max(Math.round(contentHeight), viewSize.y));
        for (BlockView blockView : mBlockViews) {
            Rect rect = blockView.getActualRect();
            // Only blocks overlapping the first screen get VISIBLE: with a 1857 px screen, a block
            // from 1900 to 2300 or one ending at -10 gets GONE.
            boolean displayed = rect.top <= viewSize.y && rect.bottom >= 0;
            blockView.dispatchDisplayHint(displayed ? View.VISIBLE : View.GONE);
        }
    }

    public Page getPage() {
        return mPage;
    }

    public String getPageId() {
        return mPageId;
    }

    /**
     * Null before onCreateView has run, when there is no spinner to change.
     */
    public void showPullToRefresh(boolean show) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(show);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Event handlers here receive only between onStart and onStop; the unregister comes before
        // super.onStop to keep that pairing.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumed and paused events are posted only for a loaded page with a non-empty title, and
        // always in matching pairs for the same title.
        if (mPage != null && mPageId != null && !TextUtils.isEmpty(mPage.getTitle())) {
            EventBus.getDefault().post(new ResumedPageEvent(mPageId, mPage.getTitle()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPage != null && mPageId != null && !TextUtils.isEmpty(mPage.getTitle())) {
            EventBus.getDefault().post(new PausedPageEvent(mPageId, mPage.getTitle()));
        }
    }

    /**
     * greenrobot EventBus calls onEventMainThread methods on the main thread, so the views can be
     * touched directly; downloads of other page ids are ignored.
     */
    public void onEventMainThread(DownloadProgressEvent event) {
        if (mPageId == null || !mPageId.equals(event.pageId)) {
            return;
        }
        if (!mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    public void onEventMainThread(DownloadCompleteEvent event) {
        // A page that is already loaded ignores further completions; because createBlockViews
        // appends to mBlockViews, a second load would duplicate every block.
        if (mPageId == null || !mPageId.equals(event.pageId) || mPage != null) {
            return;
        }
        mSwipeRefreshLayout.setRefreshing(false);
        try {
            loadContent(event.contentDirectory);
            // The analytics event follows only a successful load; when loading fails it is only
            // logged and the page stays empty.
            EventBus.getDefault().post(new PageDownloadCompleteEvent(mPageId, mPage.getTitle()));
        } catch (IOException e) {
            Log.e(TAG, "Unable to load content", e);
        }
    }

    public void onEventMainThread(DownloadFailedEvent event) {
        // Without a view there is nothing to anchor the Snackbar to.
        if (mPageId == null || !mPageId.equals(event.pageId) || getView() == null) {
            return;
        }
        mSwipeRefreshLayout.setRefreshing(false);
        // LENGTH_INDEFINITE keeps the message up until it is dismissed or the go-back action calls
        // removePage; the layout has to contain a view with id coordinator.
        Snackbar.make(getView().findViewById(R.id.coordinator), R.string.page_download_failed_desc, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.page_download_failed_go_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removePage();
                    }
                })
                .show();
    }

    @Override
    public void onBlockSizeChange(float width, float height, BlockView blockView, Block block) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // runOnUiThread runs at once on the main thread and posts otherwise, so layoutBlocks
        // always touches the views on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutBlocks();
            }
        });
    }

    @Override
    public void onLongPressActivated() {
        // Long presses are only forwarded; whatever subscribes to LongPressEvent decides what
        // happens.
        EventBus.getDefault().post(new LongPressEvent());
    }

    @Override
    public void onLinkActivated(Block block, BlockView blockView) {
        // Link type 1 is back, 3 web, 4 share, 5 phone, 6 email; other types go out as LinkEvent.
        switch (block.getLinkType()) {
            case Block.Back:
                removePage();
                break;
            case Block.WebView:
                if (!TextUtils.isEmpty(block.getWebLink())) {
                    openWebLink(block.getWebLink(), block.getTransition());
                }
                break;
            case Block.Share: {
                // Share text falls back to the page title when the block has no share link; when
                // both are empty, nothing is shared.
                String text = !TextUtils.isEmpty(block.getShareLink()) ? block.getShareLink()
                        : (mPage != null ? mPage.getTitle() : null);
                if (!TextUtils.isEmpty(text)) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    // A null chooser title leaves the system default heading.
                    startActivity(Intent.createChooser(share, null));
                }
                break;
            }
            case Block.Phone:
                if (!TextUtils.isEmpty(block.getPhoneNumber())) {
                    // The stored value is parsed as a URI as it stands, with no scheme added, so
                    // ACTION_VIEW resolves it by whatever scheme it carries.
                    startExternal(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(block.getPhoneNumber())));
                }
                break;
            case Block.Email:
                if (!TextUtils.isEmpty(block.getEmailLink())) {
                    startExternal(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(block.getEmailLink())));
                }
                break;
            default:
                // The link id names the target and mPageId the page it was opened from; the host
                // subscriber decides how to open it.
                navigate(new LinkEvent(block.getLinkType(), block.getTransition(), block.getLinkId(),
                        mPageId, getActivity()));
                break;
        }
    }

    @Override
    public void onInternalLinkActivated(String link) {
        // LinkParser returns null for links it cannot map, and then the tap does nothing.
        InternalLinkEvent linkEvent = LinkParser.getInternalLinkEvent(link, mPageId, getActivity());
        if (linkEvent != null) {
            navigate(linkEvent);
        }
    }

    @Override
    public void onRssLinkActivated(Block block, BlockView blockView, Article article) {
        // The link type is always Block.RSSFeed here, whatever type the block carries, and the
        // tapped article goes along.
        navigate(new LinkEvent(Block.RSSFeed, block.getTransition(), block.getLinkId(), mPageId,
                getActivity(), article));
    }

    @Override
    public void openWebLink(String url, int transition) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Start animations take elements 2 and 3 of the style array and exit animations take 0 and
        // 1; with PageTransition.None neither is set, so the tab uses its default animation.
        int[] transitionStyle = PageTransition.getTransitionStyle(transition);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(activity, R.color.primary));
        if (transition != PageTransition.None) {
            builder.setStartAnimations(activity, transitionStyle[2], transitionStyle[3])
                    .setExitAnimations(activity, transitionStyle[0], transitionStyle[1]);
        }
        try {
            builder.build().launchUrl(activity, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            // With no browser to handle the URL the tap is only logged.
            Log.w(TAG, "No activity for " + url, e);
        }
    }

    /**
     * The host gets the intent first (ExternalLinkHandler); otherwise it is started here.
     */
    private void startExternal(Intent intent) {
        Activity activity = getActivity();
        // A host activity that returns true from onExternalIntent has consumed the intent, and
        // nothing is started here.
        if (activity instanceof ExternalLinkHandler && ((ExternalLinkHandler) activity).onExternalIntent(intent)) {
            return;
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for " + intent, e);
        }
    }

    /**
     * Page links are opened by the host activity, which subscribes to them.
     */
    private void navigate(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Takes this page off the reader with the back animations of the last page transition, as
     * the readers' removeGridFragment does.
     */
    protected void removePage() {
        // Repeated calls once the page is detached or hidden, e.g. a second back tap, do nothing.
        if (!isAdded() || !isVisible()) {
            return;
        }
        FragmentManager fragmentManager = getParentFragmentManager();
        // The animation pair comes from shared state in GridAppContentSingleton, not from
        // mTransitionType; when it is null the default animation is used.
        int[] transitionType = GridAppContentSingleton.getInstance().transitionType;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (transitionType != null) {
            transaction.setCustomAnimations(transitionType[2], transitionType[3]);
        }
        transaction.remove(this).commit();
        fragmentManager.popBackStack();
    }

    /**
     * Blocks of the page in layout order.
     */
    public List<BlockView> getBlockViews() {
        // This returns the live list, not a copy, so a caller that changes it changes what the
        // next layoutBlocks walks.
        return mBlockViews;
    }
}
