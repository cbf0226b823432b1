/*
 * Shows one content page as blocks laid out inside a scrolling frame and routes taps on block
 * links. onCreate loads page.json from the content directory named in the intent; if that
 * directory is missing, it posts a download request and waits for the matching completion event.
 * Loading deserializes the page with Gson, builds one view per block, sorts the views and lays
 * them out against the screen size minus the status bar. Layout runs again on block size changes
 * and configuration changes. EventBus events arrive between onStart and onStop, and a shake seen
 * between onResume and onPause returns to the main screen.
 */
package com.alvavex.semblekit.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvavex.semblekit.BlockSizeChangeHandler;
import com.alvavex.semblekit.InternalLinkEvent;
import com.alvavex.semblekit.LinkHandler;
import com.alvavex.semblekit.R;
import com.alvavex.semblekit.ShakeEventListener;
import com.alvavex.semblekit.analytics.events.PageDownloadCompleteEvent;
import com.alvavex.semblekit.analytics.events.PausedPageEvent;
import com.alvavex.semblekit.analytics.events.ResumedPageEvent;
import com.alvavex.semblekit.blockviews.BlockView;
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
import com.pkmmte.pkrss.Article;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class PageActivity extends Activity implements LinkHandler, BlockSizeChangeHandler {
    public static final String EXTRA_PAGE_CONTENT_DIRECTORY_KEY = "content-dir";
    public static final String EXTRA_PAGE_ID_KEY = "page-id";
    public static final String EXTRA_PAGE_TRANSITION_TYPE_KEY = "transition-type";
    public static final String TAG = PageActivity.class.getSimpleName();
    /**
     * createBlockViews appends to this list and to mContentView together, and loadContent then
     * sorts it into layout order.
     */
    public final ArrayList<BlockView> mBlockViews = new ArrayList<>();
    public FrameLayout mContentView;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Custom deserializers turn the JSON in page.json into Block, Date, Rect and Tags values.
     */
    public final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Block.class, new BlockDeserializer())
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .registerTypeAdapter(Rect.class, new RectDeserializer())
            .registerTypeAdapter(Tags.class, new TagsDeserializer())
            .create();
    public Page mPage;
    public String mPageId;
    public SembleScrollView mScrollView;
    public SensorManager mSensorManager;
    public ShakeEventListener mSensorListener;
    /**
     * Index passed to PageTransition.getTransitionStyle when the page is left with back.
     */
    public int mTransitionType = 0;
    /**
     * Set once a download for this page fails; onBackPressed then takes the normal back path
     * instead of finishing directly.
     */
    public boolean mDownloadFailed = false;
    /**
     * Editor over the FCM_TOKEN preferences, used to write previousActivity as 0 before this
     * screen leaves on its own.
     */
    public SharedPreferences.Editor editor;
    public SharedPreferences sharedPreferences;

    /**
     * Marks each child VISIBLE when its laid-out rectangle overlaps 0 to the display height, and
     * GONE otherwise, using page coordinates rather than the scroll position. With a 1920 px
     * display, a block spanning 2000 to 2400 gets GONE. Every child must be a BlockView, or the
     * cast fails.
     */
    private void dispatchDisplayHint() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int displayHeight = displayMetrics.heightPixels;
        for (int i = 0; i < mContentView.getChildCount(); i += 1) {
            BlockView blockView = (BlockView) mContentView.getChildAt(i);
            Rect rect = blockView.getActualRect();
            boolean displayed = rect.top <= displayHeight && rect.bottom >= 0;
            blockView.dispatchDisplayHint(displayed ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates one view per non-null block in page order, with asset paths resolved under the
     * content directory; subclasses override this to change how the views are made.
     */
    public ArrayList<BlockView> createBlockViews(File contentDirectory) {

        // block assets live in the "assets" subdirectory
        File assetsDirectory = new File(contentDirectory, "assets");

        mBlockViews.ensureCapacity(mPage.getBlocks().size());
        for (final Block block : mPage.getBlocks()) {
            if (block == null) {
                continue;
            }
            BlockView blockView = block.getView(this, assetsDirectory);
            mBlockViews.add(blockView);
            mContentView.addView(blockView);
        }

        return mBlockViews;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; if it is absent, getIdentifier
     * returns 0 and the height counts as 0 px.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Each view is placed relative to the view returned by the previous layoutView call, so the
     * list order decides the chain; the content height is the lowest block bottom.
     */
    private void layoutBlocks(Page page, List<BlockView> blockViews, Point viewSize) {
        BlockView previous = null;
        float contentHeight = 0;
        for (BlockView blockView : blockViews) {
            previous = blockView.layoutView(previous, viewSize);
            Rect actualRect = blockView.getActualRect();
            if (actualRect.bottom > contentHeight) {
                contentHeight = actualRect.bottom;
            }
        }

        // add the page's bottom margin, scaled by the view width
        contentHeight += page.getBottomMargin() * viewSize.x;

        // The margin is a fraction of the width, so a 0.05 margin on a 1080 px view adds 54 px.
        // The minimum height is never less than the visible height, so a short page still fills
        // the screen.
        mContentView.setMinimumHeight(Math.max(Math.round(contentHeight), viewSize.y));
        // Visibility hints read the rectangles just computed, so they must come after the layout.
        dispatchDisplayHint();
    }

    private void loadContent(File contentDirectory) throws IOException {
        FileReader reader = new FileReader(new File(contentDirectory, "page.json"));
        mPage = mGson.fromJson(reader, Page.class);
        reader.close();

        // set page background
        mContentView.setBackgroundColor(mPage.getBackgroundColor());

        createBlockViews(contentDirectory);
        // The refresh layout shows download progress; once content is loaded, the pull gesture is
        // turned off.
        mSwipeRefreshLayout.setEnabled(false);

        // Sorting with BlockView.compareTo must come before layoutBlocks, because each block is
        // placed relative to the one before it.
        Collections.sort(mBlockViews, new Comparator() {
            @Override
            public int compare(Object arg0, Object arg1) {
                return ((BlockView) arg0).compareTo((BlockView) arg1);
            }
        });

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // A 1920 px display with a 72 px status bar lays out against 1848 px.
        layoutBlocks(
                mPage,
                mBlockViews,
                new Point(displayMetrics.widthPixels, displayMetrics.heightPixels - getStatusBarHeight())
        );
    }

    private void makePhoneCall(String url) {
        // ACTION_VIEW hands the URI to whatever app handles its scheme; nothing is dialled
        // directly from here.
        Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        startActivity(i);
    }

    private void sendEmail( String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(Intent.createChooser(browserIntent, ""));
    }

    /**
     * Shares a JPEG of the whole content frame, including parts scrolled off screen, through a
     * chooser that grants the receiver read permission.
     */
    private void shareScreenShot() {
        File path = takeScreenShot();
        // From Android N a file URI may not leave the app, so the file goes through the FileProvider.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, getPackageName() + ".provider", path)
                : Uri.fromFile(path);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, null));
    }

    /**
     * Renders mContentView at its current size into an ARGB_8888 bitmap and writes it as a
     * quality-90 JPEG to a fixed file in the public Pictures directory, overwriting the last shot.
     * The bitmap is recycled whether or not the write worked.
     */
    private File takeScreenShot() {

        // create bitmap screen capture
        Bitmap bitmap = Bitmap.createBitmap(
                mContentView.getWidth(),
                mContentView.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        // Laying the view out at its own bounds places it at the origin before drawing, so the
        // capture starts at the top.
        mContentView.layout(
                0,
                0,
                mContentView.getWidth(),
                mContentView.getHeight()
        );
        mContentView.draw(canvas);

        // save bitmap to file
        File pictureFile = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "semble-share.jpg"
        );

        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
        } catch (IOException e) {
            // the file is returned even if saving failed
        } finally {
            IOUtils.closeQuietly(outputStream);
            bitmap.recycle();
        }

        return pictureFile;
    }

    @Override
    public void onBackPressed() {
        // With no failed download and no back link (or no page yet), the activity records
        // previousActivity 0 and finishes without a custom transition. Otherwise it runs the
        // normal back navigation with exit animations from entries 2 and 3 of the transition
        // style.
        if (!mDownloadFailed && (mPage == null || !mPage.hasBackLink())) {
            editor.putInt("previousActivity", 0);
            editor.commit();
            finish();
            return;
        }
        super.onBackPressed();
        int[] transitionStyle = PageTransition.getTransitionStyle(mTransitionType);
        overridePendingTransition(transitionStyle[2], transitionStyle[3]);
    }

    @Override
    public void onBlockSizeChange(float width, float height, BlockView blockView, Block block) {
        // The relayout is posted to the UI thread because it touches views, and it redoes every
        // block, not only the one that changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                layoutBlocks(
                        mPage,
                        mBlockViews,
                        new Point(
                                displayMetrics.widthPixels,
                                displayMetrics.heightPixels - getStatusBarHeight()
                        )
                );
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPage != null) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            layoutBlocks(
                    mPage,
                    mBlockViews,
                    new Point(
                            displayMetrics.widthPixels,
                            displayMetrics.heightPixels - getStatusBarHeight()
                    )
            );
            // Scales the old offset by the new width over the new height: with 1000 px scrolled
            // and a new 1920 by 1080 display, it scrolls to 1777.
            int currentScrollY = mScrollView.getScrollY();
            mScrollView.scrollTo(0, currentScrollY * displayMetrics.widthPixels
                    / displayMetrics.heightPixels);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_page);

        // find views
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mScrollView = (SembleScrollView) findViewById(R.id.scrollView);
        mContentView = (FrameLayout) findViewById(R.id.content);

        // get extras
        Intent intent = getIntent();
        mPageId = intent.getStringExtra(EXTRA_PAGE_ID_KEY);
        sharedPreferences = getSharedPreferences("FCM_TOKEN", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        try {
            // A missing directory extra makes the File constructor throw NullPointerException,
            // which the last catch absorbs, leaving the page empty.
            File contentDirectory = new File(intent.getStringExtra(EXTRA_PAGE_CONTENT_DIRECTORY_KEY));
            mTransitionType = intent.getIntExtra(EXTRA_PAGE_TRANSITION_TYPE_KEY, 0);
            // If the directory is absent, or reading it throws IOException, a download is
            // requested by page id and the spinner is shown; loading resumes in
            // onEventMainThread(DownloadCompleteEvent).
            if (contentDirectory.exists()) {
                loadContent(contentDirectory);
            } else {
                mSwipeRefreshLayout.setRefreshing(true);
                EventBus.getDefault().post(new DownloadPageEvent(mPageId));
            }
        } catch (IOException e) {
            Log.d(TAG, "Unable to load content", e);
            mSwipeRefreshLayout.setRefreshing(true);
            EventBus.getDefault().post(new DownloadPageEvent(mPageId));
        } catch (NullPointerException ignore) {

        }

        // get sensor manager
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // setup sensor listener
        mSensorListener = new ShakeEventListener();
        // A shake writes previousActivity 0, brings the main activity class to the front by name
        // and finishes this task's activities; if the class is not found, the error is only
        // printed.
        mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
            @Override
            public void onShake() {
                try {
                    editor.putInt("previousActivity", 0);
                    editor.commit();

                    Intent intent = new Intent(PageActivity.this, Class.forName("com.alvavex.semble.ui.activity.MainActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    ActivityCompat.finishAffinity(PageActivity.this);
                    finish();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Events for other pages are ignored. A failure stops the spinner, sets mDownloadFailed so
     * back navigates normally, and shows a snackbar that stays until its go-back action is tapped.
     */
    public void onEventMainThread(DownloadFailedEvent event) {
        if (!event.pageId.equals(mPageId)) {
            return;
        }
        mSwipeRefreshLayout.setRefreshing(false);
        mDownloadFailed = true;
        Snackbar.make(findViewById(R.id.coordinator), R.string.page_download_failed_desc, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.page_download_failed_go_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .show();
    }

    /**
     * Progress for this page turns the spinner on if it is off.
     */
    public void onEventMainThread(DownloadProgressEvent event) {
        if (!event.pageId.equals(mPageId)) {
            return;
        }
        if (!mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onInternalLinkActivated(String pageId) {
        // LinkParser decides from the target and current page ids whether an event is posted; a
        // null result posts nothing.
        InternalLinkEvent linkEvent = LinkParser.getInternalLinkEvent(pageId, mPageId, this);
        if (linkEvent != null) {
            EventBus.getDefault().post(linkEvent);
        }
    }

    @Override
    public void onLinkActivated(Block block, BlockView blockView) {
        // Link types 1 and 3 to 6 are handled here (back, web link, share, phone, email); every
        // other type is posted as a LinkEvent for another subscriber.
        switch (block.getLinkType()) {
            case 1:
                onBackPressed();
                break;
            case 3:
                if (!TextUtils.isEmpty(block.getWebLink())) {
                    openWebLink(block.getWebLink(), block.getTransition());
                }
                break;
            case 4:
                if (!TextUtils.isEmpty(block.getShareLink())) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, block.getShareLink());
                    startActivity(Intent.createChooser(shareIntent, null));
                } else {
                    // With no share text, the page itself is shared as a screenshot.
                    shareScreenShot();
                }
                break;
            case 5: {
                if (!TextUtils.isEmpty(block.getPhoneNumber()))
                    makePhoneCall(block.getPhoneNumber());
                break;
            }
            case 6: {
                if (!TextUtils.isEmpty(block.getEmailLink()))
                    sendEmail(block.getEmailLink());
                break;
            }
            default:
                EventBus.getDefault().post(new LinkEvent(
                        block.getLinkType(),
                        block.getTransition(),
                        block.getLinkId(),
                        mPageId,
                        this
                ));
                break;
        }
    }

    @Override
    public void onPause() {

        // The shake listener is removed here and registered again in onResume, so shakes are only
        // seen while the activity is in the foreground.
        mSensorManager.unregisterListener(mSensorListener);

        super.onPause();

        // Analytics events are posted only for a loaded page that has an id and a non-empty title.
        if (mPage != null && mPageId != null) {
            String pageTitle = mPage.getTitle();
            if (!TextUtils.isEmpty(pageTitle)) {
                EventBus.getDefault().post(new PausedPageEvent(mPageId, pageTitle));
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (mPage != null && mPageId != null) {
            String pageTitle = mPage.getTitle();
            if (!TextUtils.isEmpty(pageTitle)) {
                EventBus.getDefault().post(new ResumedPageEvent(mPageId, pageTitle));
            }
        }

        mSensorManager.registerListener(
                mSensorListener,
                mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onRssLinkActivated(Block block, BlockView blockView, Article feedElement) {
        // RSS links use link type -1 and carry the feed article inside the event.
        EventBus.getDefault().post(new LinkEvent(
                -1,
                block.getTransition(),
                block.getLinkId(),
                mPageId,
                this,
                feedElement
        ));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Download events posted while the activity is stopped do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void openWebLink(String url, int transition) {
        // Start animations use entries 2 and 3 of the transition style, and exit animations use
        // entries 0 and 1.
        int[] transitionStyle = PageTransition.getTransitionStyle(transition);
        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setStartAnimations(this, transitionStyle[2], transitionStyle[3])
                .setExitAnimations(this, transitionStyle[0], transitionStyle[1])
                .setToolbarColor(ContextCompat.getColor(this, R.color.primary))
                .build();
        intent.launchUrl(this, Uri.parse(url));
    }

    /**
     * Stops the spinner and loads from the directory carried by the event, not the one in the
     * intent. Once the page is loaded, a completion analytics event with its title is posted; a
     * read failure is only logged.
     */
    public void onEventMainThread(DownloadCompleteEvent event) {
        if (!event.pageId.equals(mPageId)) {
            return;
        }
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        try {
            loadContent(event.contentDirectory);
            if (mPage != null) {
                EventBus.getDefault().post(
                        new PageDownloadCompleteEvent(
                                mPageId,
                                mPage.getTitle()
                        )
                );
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to load content", e);
        }
    }
}
