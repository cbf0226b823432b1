/*
 * Shows why a vertical failed to load and offers a retry button that asks for the same download
 * again. newInstance packs the reason and all download parameters into the argument Bundle, and
 * onCreate reads them back into the public fields. onCreateView then picks the message text from
 * the reason code. The retry click posts a DownloadVerticalEvent built from the remaining fields.
 * The fragment must get its arguments, through newInstance or the same keys, before onCreate runs;
 * otherwise every field keeps its default value.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import de.greenrobot.event.EventBus;

/**
 * A fragment that is displayed if a download of a vertical failed.
 */
public class VerticalLoadingFailedFragment extends Fragment {
    /**
     * Tag passed to LogUtils, so log lines from this fragment can be told apart.
     */
    public static final String LOG_TAG = "VerticalLoadingFailedFragment";

    /**
     * Reason codes carry the same numbers as those in VerticalLoadingFragment, so a code from
     * either class selects the same message here.
     */
    public static final int REASON_UNKOWN = 0;
    public static final int REASON_NO_NETWORK = 1;
    public static final int REASON_ERROR_DOWNLOADING = 2;
    public static final int REASON_ERROR_LOADING = 3;

    /**
     * Bundle keys; newInstance writes and onCreate reads each one, so renaming a key on one side
     * only leaves that field at its default.
     */
    public static final String REASON_KEY = "reason";
    public static final String ISSUE_URL_KEY = "issue_url";
    public static final String USER_AGENT_KEY = "user_agent";
    public static final String DOWNLOAD_DIR_KEY = "download_dir";
    public static final String VERTICAL_LINK_KEY = "vertical_link";
    public static final String RETRY_PRIORITY_KEY = "retry_priority";
    public static final String PREVIEW_ENABLED = "preview_enabled";
    public static final String PRODUCT_PREVIEW_ENABLED = "product_preview_enabled";
    public static final String IS_PRODUCT_ENTITLED = "is_product_entitled";
    public static final String PRODUCT_PREVIEW_INDEX = "product_preview_index";

    /**
     * Filled only in onCreate and read by onCreateView and the retry click, so changing them after
     * the view exists changes only what retry sends.
     */
    public int mReason;
    public String mIssueUrl;
    public String mUserAgent;
    public String mDownloadDirectory;
    public String mVerticalLink;
    public int mRetryPriority;
    public boolean mPreviewEnabled;
    public boolean mProductPreviewEnabled;
    public boolean mIsProductEntitled;
    public int mProductPreviewIndex;

    /**
     * Stores every value in the argument Bundle rather than in fields, because the framework
     * rebuilds a fragment through its no-argument constructor and restores only the arguments.
     */
    public static VerticalLoadingFailedFragment newInstance(int reason, String issueUrl,
                                                            String userAgent,
                                                            String downloadDir,
                                                            String verticalLink,
                                                            int retryPriority,
                                                            boolean previewEnabled,
                                                            boolean productPreviewEnabled,
                                                            boolean isProductEntitled,
                                                            int productPreviewIndex) {
        VerticalLoadingFailedFragment instance = new VerticalLoadingFailedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(REASON_KEY, reason);
        bundle.putString(ISSUE_URL_KEY, issueUrl);
        bundle.putString(USER_AGENT_KEY, userAgent);
        bundle.putString(DOWNLOAD_DIR_KEY, downloadDir);
        bundle.putString(VERTICAL_LINK_KEY, verticalLink);
        bundle.putInt(RETRY_PRIORITY_KEY, retryPriority);
        bundle.putBoolean(PREVIEW_ENABLED, previewEnabled);
        bundle.putBoolean(PRODUCT_PREVIEW_ENABLED, productPreviewEnabled);
        bundle.putBoolean(IS_PRODUCT_ENTITLED, isProductEntitled);
        bundle.putInt(PRODUCT_PREVIEW_INDEX, productPreviewIndex);
        // Arguments must be set before the fragment is added; here that happens before the
        // instance leaves the factory.
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Empty public constructor that Android needs to re-create the fragment; it sets no state.
     */
    public VerticalLoadingFailedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the method logs and returns early, so mReason stays 0 and onCreateView
        // shows the generic loading-failed text.
        Bundle args = getArguments();
        if (args == null) {
            LogUtils.e(LOG_TAG, "args is null");
            return;
        }
        // Bundle.getInt returns 0 for a missing key, which is REASON_UNKOWN.
        mReason = args.getInt(REASON_KEY);
        mIssueUrl = args.getString(ISSUE_URL_KEY);
        mUserAgent = args.getString(USER_AGENT_KEY);
        mDownloadDirectory = args.getString(DOWNLOAD_DIR_KEY);
        mVerticalLink = args.getString(VERTICAL_LINK_KEY);
        mRetryPriority = args.getInt(RETRY_PRIORITY_KEY);
        mPreviewEnabled = args.getBoolean(PREVIEW_ENABLED);
        mProductPreviewEnabled = args.getBoolean(PRODUCT_PREVIEW_ENABLED);
        mIsProductEntitled = args.getBoolean(IS_PRODUCT_ENTITLED);
        mProductPreviewIndex = args.getInt(PRODUCT_PREVIEW_INDEX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.vertical_loading_failed_fragment, container, false);

        TextView failedReasonTextView = (TextView) view.findViewById(R.id.error_reason);
        // default falls through with the unknown and loading cases, so an unlisted code such as 7
        // also shows vertical_loading_failed.
        switch (mReason) {
            default:
            case REASON_UNKOWN:
            case REASON_ERROR_LOADING:
                failedReasonTextView.setText(R.string.vertical_loading_failed);
                break;
            case REASON_NO_NETWORK:
                failedReasonTextView.setText(R.string.vertical_download_no_connection);
                break;
            case REASON_ERROR_DOWNLOADING:
                failedReasonTextView.setText(R.string.vertical_download_failed);
                break;
        }

        // The lookup is null-checked so a layout without a retry button still inflates and shows
        // the message.
        Button retryButton = (Button) view.findViewById(R.id.retry_button);
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes mDownloadDirectory in the directory slot, mRetryPriority as the
                    // priority and no download listener, so this fragment gets no progress
                    // callbacks for the request it posts.
                    EventBus.getDefault().post(new DownloadVerticalEvent(mIssueUrl, mUserAgent, mDownloadDirectory, mVerticalLink, null /* downloadListener */, mRetryPriority, mPreviewEnabled, mProductPreviewEnabled, mIsProductEntitled, mProductPreviewIndex));
                }
            });
        }

        return view;
    }
}
