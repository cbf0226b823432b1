/*
 * Stands in for one vertical while it downloads: it shows the vertical's name and a progress bar,
 * or swaps to an error frame with a reason and a retry button. Arguments from newInstance are read
 * in onCreate, which also registers the fragment with the default EventBus; onDestroy unregisters
 * it. On each VerticalSelectedEvent it computes a priority from the distance between the selected
 * position and its own, then posts a DownloadVerticalEvent with itself as listener. The download
 * callbacks may come off the UI thread, so they hop to it before touching views; completion posts
 * a VerticalDownloadedEvent. Taps and long presses on the frame are turned into SingleTapEvent and
 * LongPressEvent posts.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.fragment.app.Fragment;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import de.greenrobot.event.EventBus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Implements DownloadListener so it can hand itself to the download request as the receiver of
 * progress, failure and completion callbacks.
 */
public class VerticalLoadingFragment extends Fragment implements MIBDownloadService.DownloadListener {
    public static final String LOG_TAG = "VerticalLoadingFragment";

    /**
     * Same numeric reason codes as VerticalLoadingFailedFragment; showError maps them to message
     * strings.
     */
    public static final int REASON_UNKOWN = 0;
    public static final int REASON_NO_NETWORK = 1;
    public static final int REASON_ERROR_DOWNLOADING = 2;
    public static final int REASON_ERROR_LOADING = 3;

    /**
     * Source-retained IntDef that lets lint flag a non-Reason int passed to showError; it has no
     * effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({REASON_UNKOWN, REASON_NO_NETWORK, REASON_ERROR_DOWNLOADING, REASON_ERROR_LOADING})
    public @interface Reason {
    }

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constant.
     */
    public static final String IS_COMPACT = "is_compact";
    public static final String VERTICAL_NAME_KEY = "vertical_name";
    public static final String VERTICAL_LINK_KEY = "vertical_link";
    public static final String VERTICAL_POSITION_KEY = "vertical_position";
    public static final String ISSUE_PATH_KEY = "issue_path";
    public static final String ISSUE_URL_KEY = "issue_url";
    public static final String USER_AGENT_KEY = "user_agent";
    public static final String PRIORITY_KEY = "priority";
    public static final String HIGHEST_PRIORITY_KEY = "highest_priority";
    public static final String PREVIEW_ENABLED = "preview_enabled";
    public static final String PRODUCT_PREVIEW_ENABLED = "product_preview_enabled";
    public static final String IS_PRODUCT_ENTITLED = "is_product_entitled";
    public static final String PRODUCT_PREVIEW_INDEX = "product_preview_index";

    public boolean mIsCompact;
    public String mVerticalName;
    public int mVerticalPosition;
    public String mVerticalLink;
    public String mIssuePath;
    public String mIssueUrl;
    public String mUserAgent;
    /**
     * mPriority is recomputed on every selection event, mOriginalPriority is the argument value
     * each computation starts from, and mHighestPriority is used for the selected vertical and for
     * retries.
     */
    public int mPriority;
    public int mOriginalPriority;
    public int mHighestPriority;
    public boolean mPreviewEnabled;
    public boolean mProductPreviewEnabled;
    public boolean mIsProductEntitled;
    public int mProductPreviewIndex;
    /**
     * Views stay null until onCreateView assigns them; showError checks for that before using
     * them.
     */
    public View mDownloadFrame;
    public View mErrorFrame;
    public TextView mErrorText;

    /**
     * issuePath later travels in the same DownloadVerticalEvent slot that
     * VerticalLoadingFailedFragment fills with its download directory.
     */
    public static VerticalLoadingFragment newInstance(String verticalName, String verticalLink, boolean isCompact /* full screen or embedded */, int verticalPosition, String issuePath, String issueUrl, String userAgent, int priority, int highestPriority, boolean previewEnabled, boolean productPreviewEnabled, boolean isProductEntitled, int productPreviewIndex) {
        VerticalLoadingFragment instance = new VerticalLoadingFragment();
        Bundle bundle = new Bundle();
        bundle.putString(VERTICAL_NAME_KEY, verticalName);
        bundle.putString(VERTICAL_LINK_KEY, verticalLink);
        bundle.putBoolean(IS_COMPACT, isCompact);
        bundle.putString(ISSUE_PATH_KEY, issuePath);
        bundle.putInt(VERTICAL_POSITION_KEY, verticalPosition);
        bundle.putString(ISSUE_URL_KEY, issueUrl);
        bundle.putString(USER_AGENT_KEY, userAgent);
        bundle.putInt(PRIORITY_KEY, priority);
        bundle.putInt(HIGHEST_PRIORITY_KEY, highestPriority);
        bundle.putBoolean(PREVIEW_ENABLED, previewEnabled);
        bundle.putBoolean(PRODUCT_PREVIEW_ENABLED, productPreviewEnabled);
        bundle.putBoolean(IS_PRODUCT_ENTITLED, isProductEntitled);
        bundle.putInt(PRODUCT_PREVIEW_INDEX, productPreviewIndex);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * No-argument constructor required for framework re-creation; all state comes from the
     * arguments.
     */
    public VerticalLoadingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            // Missing arguments throw here, so the fragment fails at creation rather than running
            // with empty fields.
            throw new IllegalArgumentException("Arguments cannot be null");
        }

        mIsCompact = args.getBoolean(IS_COMPACT, false);
        mVerticalName = args.getString(VERTICAL_NAME_KEY);
        mIssuePath = args.getString(ISSUE_PATH_KEY);
        mVerticalPosition = args.getInt(VERTICAL_POSITION_KEY);
        mVerticalLink = args.getString(VERTICAL_LINK_KEY);
        mIssueUrl = args.getString(ISSUE_URL_KEY);
        mUserAgent = args.getString(USER_AGENT_KEY);
        mPriority = args.getInt(PRIORITY_KEY);
        mHighestPriority = args.getInt(HIGHEST_PRIORITY_KEY);
        // The baseline is kept apart from mPriority so each selection event can reset to it.
        mOriginalPriority = mPriority;
        mPreviewEnabled = args.getBoolean(PREVIEW_ENABLED);
        mProductPreviewEnabled = args.getBoolean(PRODUCT_PREVIEW_ENABLED);
        mIsProductEntitled = args.getBoolean(IS_PRODUCT_ENTITLED);
        mProductPreviewIndex = args.getInt(PRODUCT_PREVIEW_INDEX);

        // Registering in onCreate lets events arrive before onCreateView has set the views, which
        // is why showError checks them; onDestroy unregisters to match.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vertical_loading, container, false);

        View rootFrame = view.findViewById(R.id.vertical_loading_frame);
        rootFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // forward the single tap
                EventBus.getDefault().post(new SingleTapEvent());
            }
        });
        rootFrame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                LongPressEvent event = new LongPressEvent();
                EventBus.getDefault().post(event);
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        // In portrait, full-screen mode, the padding grows on each side by half the difference
        // between the screen's height and width. For example, 1080x1920 gives (1920-1080)/2 = 420
        // px added top and bottom, roughly centering a square area.
        if (!mIsCompact) {
            // fix frame padding if we have a full screen fragment (i.e. if not compact)
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // Only portrait orientation is adjusted; in landscape the frame keeps its layout
            // padding. Math.abs below keeps delta non-negative whichever side is longer.
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (isPortrait) {
                int delta = (Math.abs(height - width)) / 2;
                rootFrame.setPadding(rootFrame.getPaddingLeft(), rootFrame.getPaddingTop() + delta, rootFrame.getPaddingRight(), rootFrame.getPaddingBottom() + delta);
            }
        }

        TextView nameTextView = (TextView) view.findViewById(R.id.vertical_name);
        nameTextView.setText(mVerticalName);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Stays indeterminate until onProgress reports a known total.
        progressBar.setIndeterminate(true);  // initial state

        // Kept as fields because showError and onProgress switch between these two frames after
        // the view is built.
        mDownloadFrame = view.findViewById(R.id.download_frame);
        mErrorFrame = view.findViewById(R.id.error_frame);
        mErrorText = (TextView) mErrorFrame.findViewById(R.id.error_reason);

        Button retryButton = (Button) view.findViewById(R.id.retry_button);
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry always asks for mHighestPriority and passes no listener, unlike the
                    // selection path, which passes this fragment.
                    EventBus.getDefault().post(new DownloadVerticalEvent(mIssueUrl, mUserAgent, mIssuePath, mVerticalLink, null /* downloadListener */, mHighestPriority, mPreviewEnabled, mProductPreviewEnabled, mIsProductEntitled, mProductPreviewIndex));
                }
            });
        }

        // Checked when the view is built, so a vertical created while offline shows the
        // no-connection message immediately.
        if (!isConnectionAvailable()) {
            showError(REASON_NO_NETWORK);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters first so no further selection events reach a destroyed fragment, then posts
        // a VerticalDownloadListenerEvent that carries this listener with the issue URL and
        // vertical link.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new VerticalDownloadListenerEvent(1, this, mIssueUrl, mVerticalLink));
        super.onDestroy();
    }

    public void showError(@Reason int reason) {
        // Returns quietly if the views are not set yet, for example when an event arrives before
        // onCreateView; that error is then not shown.
        if (mErrorText == null || mDownloadFrame == null || mErrorFrame == null) {
            return;
        }
        mDownloadFrame.setVisibility(View.GONE);
        mErrorFrame.setVisibility(View.VISIBLE);
        // Any unlisted code falls into the generic loading-failed message together with the
        // unknown and loading cases.
        switch (reason) {
            default:
            case REASON_UNKOWN:
            case REASON_ERROR_LOADING:
                mErrorText.setText(R.string.vertical_loading_failed);
                break;
            case REASON_NO_NETWORK:
                mErrorText.setText(R.string.vertical_download_no_connection);
                break;
            case REASON_ERROR_DOWNLOADING:
                mErrorText.setText(R.string.vertical_download_failed);
                break;
        }
    }

    public void onEvent(VerticalSelectedEvent event) {
        // greenrobot EventBus calls onEvent on the posting thread, so the error display is moved
        // to the UI thread; if there is no activity, nothing is shown.
        if (!isConnectionAvailable()) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(REASON_NO_NETWORK);
                    }
                });
            }
        } else {
            // Resetting first means a boost from an earlier selection does not carry over to this
            // one.
            mPriority = mOriginalPriority;
            if (event.mPosition == mVerticalPosition) {
                // this is the current vertical we want to display -> highest priority
                mPriority = mHighestPriority;
            } else if (event.mPosition - 2 < mVerticalPosition && event.mPosition + 2 > mVerticalPosition) {
                // we want to download vertical somewhere around the selected vertical
                mPriority = mHighestPriority - Math.abs(event.mPosition - mVerticalPosition);
            }
            // A request is posted on every selection, even at the original priority, with this
            // fragment as listener so the callbacks below come back here.
            EventBus.getDefault().post(new DownloadVerticalEvent(mIssueUrl, mUserAgent, mIssuePath, mVerticalLink, this, mPriority, mPreviewEnabled, mProductPreviewEnabled, mIsProductEntitled, mProductPreviewIndex));
        }
    }

    @Override
    public void onProgress(final String url, final long downloaded, final long total) {
        final Activity activity = getActivity();
        // Skips the update when the fragment is detached, being removed or has no activity, since
        // there is no UI to update.
        if (!isDetached() && !isRemoving() && activity != null) {
            // update progress in UI in UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view can be destroyed between posting the runnable and running it.
                    View view = getView();
                    if (view == null) {
                        return;
                    }

                    // display download symbol if not already shown
                    if (mDownloadFrame.getVisibility() != View.VISIBLE) {
                        mDownloadFrame.setVisibility(View.VISIBLE);
                        mErrorFrame.setVisibility(View.GONE);
                    }

                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
                    // A total of -1 means the size is unknown, so only the spinner state is shown.
                    if (total == -1) {
                        // total size is unknown
                        progressBar.setIndeterminate(true);
                    } else {
                        progressBar.setIndeterminate(false);
                        progressBar.setMax((int) total);
                        progressBar.setProgress((int) downloaded);

                        TextView progressTextView = (TextView) view.findViewById(R.id.progress_text);
                        // For example, 512 of 2048 bytes gives 512/2048*100 = 25, shown as
                        // "25.00%".
                        progressTextView.setText(String.format("%.2f%%", (float) downloaded / total * 100));
                    }
                }
            });
        }
    }

    @Override
    public void onFailed(String url, int error) {
        final Activity activity = getActivity();
        if (!isDetached() && !isRemoving() && activity != null) {
            // show error in UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Connectivity is checked again when the failure arrives, so a lost connection
                    // shows the no-connection text instead of the download-failed text.
                    showError(isConnectionAvailable() ? REASON_ERROR_DOWNLOADING : REASON_NO_NETWORK);
                }
            });
        }
    }

    @Override
    public void onComplete(final String filename) {
        // Leaves the views unchanged and announces the finished vertical by issue URL, link and
        // position.
        EventBus.getDefault().post(new VerticalDownloadedEvent(mIssueUrl, mVerticalLink, mVerticalPosition));
    }


    /**
     * Returns false when there is no activity, no ConnectivityManager or no active network, and
     * true when the active network is connected or connecting.
     */
    private boolean isConnectionAvailable() {
        boolean isConnected = false;
        Activity activity = getActivity();
        if (activity != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // getActiveNetworkInfo needs ACCESS_NETWORK_STATE in the manifest; the annotation
                // only silences the lint check.
                @SuppressLint("MissingPermission")
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                isConnected = activeNetworkInfo != null
                        && activeNetworkInfo.isConnectedOrConnecting();
            }
        }
        return  isConnected;
    }
}
