/*
 * Runs an Android service that downloads issue metadata and verticals, and tracks whole-issue
 * downloads, for clients that bind to it or talk to it over EventBus. Metadata and vertical jobs
 * are wrapped in DownloadFutureTask and run one at a time on a priority executor, and a job
 * already queued for the same url is re-prioritised instead of being added twice. Issue downloads
 * are IssueDownloadTask objects kept in one of two maps, chosen by the Kindle-and-Lollipop check.
 * Progress, completion and failure are passed to listener sets keyed by url and to an optional
 * DownloadNotifier. The listener calls go through one shared background thread. saveState writes
 * the pending queue, issue task states and notifier state to SharedPreferences, and onCreate reads
 * them back, wipes them and restarts the work.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.core.net.ConnectivityManagerCompat;

import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadSingleton;
import com.alvavex.svenbenny.mibkit.utils.DownloadManagerOkHttpSingleTon;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;

import de.greenrobot.event.EventBus;

import app.io.paths.StringHelper;
import app.download.task.DownloadFutureTask;
import app.download.task.IssueDownloadTask;
import app.download.task.MetadataDownloadRunnable;
import app.download.task.VerticalDownloadRunnable;
import app.download.task.DownloadRunnable;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements DownloadExecutor.OnQueueComplete so the executor calls onQueueComplete when its queue
 * drains. That is one of the points where the service checks canBeStopped and may stop itself.
 */
public class MIBDownloadService extends Service implements DownloadExecutor.OnQueueComplete {

    /**
     * Failure reasons handed to DownloadListener.onFailed and to the notifier. In this class,
     * cancelDownload passes ERROR_CANCELED, cancelIssueDownload passes ERROR_USER_CANCELED, and
     * saveState passes ERROR_SERVICE_RESTART when it stops issue tasks.
     */
    public static final int NO_ERROR                    = 0;
    public static final int ERROR_UNKNOWN               = 1;
    public static final int ERROR_NETWORK               = 2;
    public static final int ERROR_PINCH                 = 3;
    public static final int ERROR_CANCELED              = 4;
    public static final int ERROR_CORRUPTED_DATA        = 5;
    public static final int ERROR_USER_CANCELED         = 6;
    public static final int ERROR_SERVICE_RESTART       = 7;
    public static final int ERROR_UNHANDLED_HTTP_CODE   = 8;
    public static final int ERROR_HTTP_DATA_ERROR       = 9;
    public static final int ERROR_TOO_MANY_REDIRECTS    = 10;
    public static final int ERROR_INSUFFICIENT_SPACE    = 11;
    public static final int ERROR_DEVICE_NOT_FOUND      = 12;
    public static final int ERROR_CANNOT_RESUME         = 13;
    public static final int ERROR_FILE_ALREADY_EXISTS   = 14;

    public static final String LOG_TAG = MIBDownloadService.class.getSimpleName();

    /**
     * isVerticalDownloaded counts a vertical directory as complete only when this file exists
     * inside it. A directory without it, for example a partial download, counts as not downloaded.
     */
    public static final String DOWNLOADED_MARKER_FILE_NAME   = ".downloaded";

    /**
     * File and keys of the SharedPreferences used to persist state. saveState writes them, and
     * onCreate reads all four and then clears the file before restoring anything.
     */
    public static final String PREFERENCE_FILE                         = "MIBDownloadService";
    public static final String PREFERENCE_QUEUE_KEY                    = "queue";
    public static final String PREFERENCE_NOTIFIER_KEY                 = "notifier";
    public static final String PREFERENCE_NOTIFIER_CLASS_KEY           = "notifier_class";
    public static final String PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY    = "issue_download_states";

    /**
     * Prefix of zip entry names used by the regular expressions in downloadIssueDirectory. It is a
     * literal "/" because zip entry names use forward slashes whatever the platform separator is.
     */
    public static final String            VERTICALS                = "verticals/";
    /**
     * Built once from the class name. getDeleteNotificationAction prefixes it with the package
     * name to form the broadcast action that mDeleteNotificationReceiver listens for.
     */
    public static final String            DELETE_NOTIFICATION_ACTION = StringHelper.appendSimpleName(MIBDownloadService.class, new StringBuilder(), ".actions.DELETE_NOTIFICATION");

    public static final long UPDATE_RATE = 500L;
    /**
     * Set by allowProgressiveDownload and returned by isProgressiveDownloadAllowed. No other
     * method in this class reads it.
     */
    public boolean mAllowProgressiveDownload;
    /**
     * Single-worker executor, built in the initializer below. findMetadataTask and
     * findVerticalTask on it are how this class detects an already queued or running job for a
     * url.
     */
    public DownloadExecutor mExecutor;
    /**
     * Optional. Every notifier call in this class is guarded by a null check. The class is kept
     * next to the instance so that saveState can store its name and onCreate can recreate it by
     * reflection.
     */
    public DownloadNotifier mDownloadNotifier;
    public Class<? extends DownloadNotifier> mDownloadNotifierClass;
    public SharedPreferences mPreferences;
    /**
     * Cache of Pinch readers keyed by issue url. getPinch fills it, and downloadIssueDirectory
     * uses it to list the remote zip's entries.
     */
    public ConcurrentHashMap<String, Pinch> mPinches;
    /**
     * Issue tasks keyed by issue url. Each method that touches issue tasks picks between this map
     * and mKindleIssueDownloads with the same MIBUtils.isKindle() && isVersionLollipop() test, so
     * on one device only one of the two is used. setIssuePriority reads only this map.
     */
    public ConcurrentHashMap<String, IssueDownloadTask> mIssueDownloads;
    public ConcurrentHashMap<String, IssueDownloadTask> mKindleIssueDownloads;
    /**
     * Cache of parsed zip directories keyed by issue url, filled by getIssueDirectory. A failed
     * fetch is not stored, so the next call tries again.
     */
    public ConcurrentHashMap<String, IssueDirectory> mIssueDirectories;
    /**
     * Issue priority per url, handed out by getIssuePriority(url, true) and overwritten by
     * setIssuePriority. It supplies the upper 32 bits of the packed long priority of metadata and
     * vertical jobs.
     */
    public ConcurrentHashMap<String, Integer> mIssueDownloadPriorities;
    /**
     * Recomputes availability from the active network on each connectivity broadcast. It compares
     * the result with mConnectionAvailable and acts only on a change, so repeated broadcasts with
     * the same state do not pause or resume the executor again.
     */
    public final BroadcastReceiver mOnNetworkConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isAvailable = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                isAvailable = activeNetwork != null && activeNetwork.isConnected();
            }
            if (isAvailable && !mConnectionAvailable) {
                mConnectionAvailable = true;
                onConnected();
            } else if (!isAvailable && mConnectionAvailable) {
                mConnectionAvailable = false;
                onDisconnected();
            }
        }
    };
    /**
     * Last known connectivity state. onCreate seeds it before registering the receiver, so the
     * first broadcast only does something if the state differs from the one seen at startup.
     */
    public boolean mConnectionAvailable;
    /**
     * Forwards a dismissed-notification broadcast to the notifier. A Bundle is created when the
     * intent has no extras, so onNotificationRemoved is never given null. Nothing happens when no
     * notifier is set.
     */
    public BroadcastReceiver mDeleteNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(mDownloadNotifier != null) {
                Bundle extras = intent.getExtras();
                if(extras == null) {
                    extras = new Bundle();
                }
                mDownloadNotifier.onNotificationRemoved(context, extras);
            }
        }
    };

    {
        // Core and maximum pool size are both 1 and the keep-alive is 0 seconds, so only one
        // download runs at a time. Tasks waiting in the unbounded PriorityBlockingQueue are taken
        // in the queue's priority order, not in submission order.
        mExecutor = new DownloadExecutor(this, 1, 1, 0, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        // Wires the callback declared by the implements clause. Without it, onQueueComplete would
        // not run and the service would not stop itself when the queue empties.
        mExecutor.queueCompleteListener = this;
        mPinches = new ConcurrentHashMap<>();

        mIssueDownloads = new ConcurrentHashMap<>();
        mKindleIssueDownloads = new ConcurrentHashMap<>();
        mIssueDirectories = new ConcurrentHashMap<>();
        mIssueDownloadPriorities = new ConcurrentHashMap<>();
        mAllowProgressiveDownload = false;
    }

    /**
     * Binder handed out by onBind. mBound records whether a client is bound; onBind sets it,
     * onUnbind clears it, and canBeStopped checks it.
     */
    public final IBinder mBinder = new DownloadBinder(this);
    public boolean mBound = false;
    /**
     * Metadata listeners keyed by issue url. onMetadataDownloaded and onMetadataDownloadFailed
     * remove the whole set, so each listener gets at most one final callback per download.
     */
    public ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>> mMetadataDownloadListeners
            = new ConcurrentHashMap<>();
    /**
     * Vertical listeners keyed by the plain concatenation issueUrl + verticalUrl. Adding, removing
     * and notifying all build the key the same way.
     */
    public ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>> mVerticalDownloadListeners
            = new ConcurrentHashMap<>();
    /**
     * Per-issue listeners keyed by issue url. Unlike the metadata and vertical sets, these are not
     * removed when an issue completes or fails, so they stay registered until
     * removeIssueDownloadListener or clearTasks.
     */
    public ConcurrentHashMap<String, CopyOnWriteArraySet<IssueDownloadListener>> mIssueDownloadListeners
            = new ConcurrentHashMap<>();
    /**
     * Listeners that receive the issue callbacks of every issue. They are merged with the
     * per-issue set on each issue event. A listener present in both gets the callback twice.
     */
    public Set<IssueDownloadListener> mAllIssuesDownloadListeners
            = new CopyOnWriteArraySet<>();

    /**
     * Creates the .downloaded marker files, including any parent directories that don't exist.
     *
     * @param verticals list of vertical directories to create markers for.
     */
    public static void createVerticalDownloadMarkers(File... verticals) {
        // A null varargs array is ignored. An empty array simply loops zero times.
        if (verticals == null) {
            return;
        }
        for (File temp: verticals) {
            try {
                // Touch the vertical, this creates the directory, including parent directories which don't exist
                FileUtils.touch(new File(temp, DOWNLOADED_MARKER_FILE_NAME));
            } catch (IOException ignore) {}
        }
    }

    /**
     * Joins the app cache directory with the last path segment of the given path, separator
     * included. For example, a path of "/sdcard/issues/abc" with a cache directory of
     * "/data/app/cache" gives "/data/app/cache/abc". The path must contain a separator; otherwise
     * lastIndexOf returns -1 and substring throws.
     */
    private String getCacheDir(String url) {
        return getCacheDir() + url.substring(url.lastIndexOf(File.separator));
    }

    public static String getDeleteNotificationAction(Context context) {
        // Produces the same action string that onCreate registers mDeleteNotificationReceiver for,
        // so notifications built with it reach that receiver.
        return context.getPackageName() + "." + DELETE_NOTIFICATION_ACTION;
    }

    /**
     * Collects the link attribute of each vertical element found directly inside a toc or overlay
     * element of issue.xml. A missing file or a parse error is logged, and the links gathered up
     * to that point are returned, which can be an empty list.
     */
    public static List<String> getMetadataVerticalLinks(File issueXml) {
        ArrayList<String> arrayList = new ArrayList<>();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(issueXml);
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = xmlPullParserFactory.newPullParser();
            parser.setInput(inputStream, null);
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("toc") || parser.getName().equalsIgnoreCase("overlay")) {
                        for (eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
                            if (eventType == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("vertical")) {
                                    String link = parser.getAttributeValue(null, "link");
                                    arrayList.add(link);
                                    // Skips the vertical's content up to its end tag, so the inner
                                    // loop next sees a sibling vertical or the container's end
                                    // tag.
                                    for (  ; parser.next() != XmlPullParser.END_TAG; ) {}
                                }
                            }
                        }
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtils.e(LOG_TAG, "Error getting vertical links", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {}
            }
        }
        return arrayList;
    }

    /**
     * Returns the list of vertical links contained in the issue.xml
     *
     * @param issueXml issue.xml file
     * @return a list of vertical links
     */
    public static List<String> getVerticalLinks(File issueXml) {
        return getVerticalLinks(issueXml, false);
    }

    /**
     * Returns the list of vertical links contained in the issue.xml
     *
     * @param issueXml issue.xml file
     * @param onlyNonDownloaded true if only non-downloaded links should be returned
     * @return a list of vertical links
     */
    public static List<String> getVerticalLinks(File issueXml, boolean onlyNonDownloaded) {
        ArrayList<String> arrayList = new ArrayList<>();
        FileInputStream inputStream = null;
        try {
            if (!issueXml.exists()) {
                return arrayList;
            }
            inputStream = new FileInputStream(issueXml);
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = xmlPullParserFactory.newPullParser();
            parser.setInput(inputStream, null);
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("verticals")) {
                        for (eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
                            if (eventType == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("vertical")) {
                                    String link = parser.getAttributeValue(null, "link");
                                    // isVerticalDownloaded(parent, link) checks for
                                    // "<parent>/verticals/<link>/.downloaded".
                                    if (onlyNonDownloaded == false || !isVerticalDownloaded(issueXml.getParent(), link)) {
                                        arrayList.add(parser.getAttributeValue(null, "link"));
                                    }
                                    while (parser.next() != XmlPullParser.END_TAG) {
                                    }
                                }
                            }
                        }
                    } else if (parser.getName().equalsIgnoreCase("overlay")){
                        for (eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
                            if (eventType == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("vertical")) {
                                    String link = parser.getAttributeValue(null, "link");
                                    arrayList.add(parser.getAttributeValue(null, "link"));
                                    while (parser.next() != XmlPullParser.END_TAG) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtils.e(LOG_TAG, "Error getting vertical links", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {}
            }
        }
        return arrayList;
    }


    /**
     * Requires isMetadataDownloaded first, then a download marker for each vertical. With previews
     * enabled both in the product and the app, not entitled, and a preview vertical count above 0,
     * only the links IssueXmlParser returns for that count are checked. Otherwise every link from
     * getVerticalLinks is checked, including overlay links.
     */
    public static boolean isIssueDownloaded(String path, boolean providePreviewsEnabled, boolean providePreviewsEnabledInsideApp, boolean entitled, int providePreviewsVertical) {
        if (!MIBDownloadService.isMetadataDownloaded(path, providePreviewsEnabled, providePreviewsEnabledInsideApp, entitled, providePreviewsVertical)) {
            return false;
        }
        String string = path;
        // Ensures a trailing separator so "issue.xml" is appended as a child path and not glued
        // onto the last directory name.
        if (!path.endsWith(File.separator)) {
            string = StringHelper.newBuilderWithString(path).append(File.separator).toString();
        }
        if (providePreviewsEnabled && providePreviewsEnabledInsideApp && !entitled && providePreviewsVertical > 0) {
            for (String link : IssueXmlParser.getVerticalLinksList(new File(StringHelper.concatTwo(string, "issue.xml")), providePreviewsVertical)) {
                if (!MIBDownloadService.isVerticalDownloaded(string, link)) {
                    return false;
                }
            }
        } else {
            for (String link : MIBDownloadService.getVerticalLinks(new File(StringHelper.concatTwo(string, "issue.xml")))) {
                if (!MIBDownloadService.isVerticalDownloaded(string, link)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Any one of index.html, "0", grid.json or data inside the directory counts as downloaded
     * without looking at issue.xml. Otherwise issue.xml must exist, each toc or overlay vertical
     * must carry its marker, and each relevant vertical must have a thumbnails directory.
     */
    public static boolean isMetadataDownloaded(String string, boolean previewEnabled, boolean productPreviewEnabled, boolean productEntitled, int productPreviewIndex) {
        File issueDir = new File(string);
        if (!issueDir.exists()) {
            return false;
        }
        File issueXml = new File(StringHelper.appendTwoStrings(new StringBuilder().append(issueDir), File.separator, "issue.xml"));
        File web1 = new File(StringHelper.appendTwoStrings(new StringBuilder().append(issueDir), File.separator, "index.html"));
        File web2 = new File(StringHelper.appendTwoStrings(new StringBuilder().append(issueDir), File.separator, "0"));
        File web3 = new File(StringHelper.appendTwoStrings(new StringBuilder().append(issueDir), File.separator, "grid.json"));
        File web4 = new File(StringHelper.appendTwoStrings(new StringBuilder().append(issueDir), File.separator, "data"));
        if (web1.exists()) {
            return true;
        } else if (web2.exists()) {
            return true;
        } else if (web3.exists()) {
            return true;
        } else if (web4.exists()) {
            return true;
        } else if (!issueXml.exists()) {
            return false;
        } else {
            Iterator<String> metadataLinks = MIBDownloadService.getMetadataVerticalLinks(issueXml).iterator();
            while (metadataLinks.hasNext()) {
                if (!MIBDownloadService.isVerticalDownloaded(string, metadataLinks.next())) {
                    return false;
                }
            }
            // Same preview condition as isIssueDownloaded. When it holds, only the preview
            // verticals need thumbnails; otherwise all links from getVerticalLinks do.
            if (previewEnabled && productPreviewEnabled && !productEntitled && productPreviewIndex > 0) {
                Iterator<String> iterator = IssueXmlParser.getVerticalLinksList(issueXml, productPreviewIndex).iterator();
                while (iterator.hasNext()) {
                    // Builds "<issue>/verticals/<link>/thumbnails" and checks only that the path
                    // exists, not what it contains.
                    if (new File(StringHelper.appendTwoStrings(new StringBuilder().append(issueDir.getPath()).append(File.separator).append("verticals").append(File.separator).append(iterator.next()), File.separator, "thumbnails")).exists()) continue;
                    return false;
                }
            } else {
                Iterator<String> verticalLinks = MIBDownloadService.getVerticalLinks(issueXml).iterator();
                while (verticalLinks.hasNext()) {
                    if (new File(StringHelper.appendTwoStrings(new StringBuilder().append(issueDir.getPath()).append(File.separator).append("verticals").append(File.separator).append(verticalLinks.next()), File.separator, "thumbnails")).exists()) continue;
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * @param directory directory to check
     * @param amount    amount of space that must be available
     * @return true if amount can be satisfied by the directory
     */
    public static boolean isSpaceAvailable(String directory, long amount) {
        StatFs statFs = new StatFs(directory);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getAvailableBytes() > amount;
        }
        return ((long) statFs.getAvailableBlocks() * statFs.getBlockSize()) > amount;
    }

    /**
     * Normalises the trailing separator, then delegates to the single-path overload with
     * "<downloadPath>/verticals/<verticalLink>".
     */
    public static boolean isVerticalDownloaded(String downloadPath, String verticalLink) {
        String b;
        if (!downloadPath.endsWith(File.separator))
            b = StringHelper.newBuilderWithString(downloadPath).append(File.separator).toString();
        else
            b = downloadPath;
        return isVerticalDownloaded(StringHelper.newBuilderConcat(b, "verticals").
                append(File.separator)
                .append(verticalLink).toString());

    }

    /**
     * Checks to see if a vertical is downloaded or not.
     *
     * @param verticalDirectory full path to vertical directory
     * @return true if downloaded, false otherwise.
     */
    public static boolean isVerticalDownloaded(String verticalDirectory) {
        File verticalDir = new File(verticalDirectory);
        if (!verticalDir.exists()) {
            return false;
        }
        if (new File(verticalDir, DOWNLOADED_MARKER_FILE_NAME).exists()) {
            return true;
        }
        return false;
    }

    /**
     * Adds a queue of downloads to MIBDownloadService
     *
     * @param downloads Data structure for serialization of downloads
     */
    public void addDownloads(Downloads downloads) {
        // If we have a list of downloads, enqueue them
        List<Downloads.DownloadData> downloadList = downloads.getQueue();
        if (downloadList != null) {
            for (Downloads.DownloadData download : downloadList) {
                switch (download.type) {
                    case 0:
                        downloadMetadata(download.url, download.user_agent, download.download_directory,
                                download.priority, download.preview_enabled, download.product_preview_enabled,
                                download.is_product_entitled, download.product_preview_index);
                        break;
                    case 1:
                        downloadVertical(download.url, download.user_agent, download.download_directory,
                                download.vertical, download.priority, download.preview_enabled,
                                download.product_preview_enabled, download.is_product_entitled, download.product_preview_index);
                        break;
                }
            }
        }
    }

    public void addIssueDownloadListener(IssueDownloadListener listener) {
        mAllIssuesDownloadListeners.add(listener);
    }

    /**
     * Add issue download listener. Will receive all callbacks for the specified issue.
     *
     * @param url      url of issue to receive callbacks for
     * @param listener listener to add
     */
    public void addIssueDownloadListener(String url, IssueDownloadListener listener) {
        // Creates the set for a url on first use. Adding the same listener twice has no effect
        // because the collection is a set.
        CopyOnWriteArraySet<IssueDownloadListener> reference = mIssueDownloadListeners.get(url);
        if (reference == null) {
            reference = new CopyOnWriteArraySet<IssueDownloadListener>();
            mIssueDownloadListeners.put(url, reference);
        }
        reference.add(listener);
    }

    /**
     * Add a listener for a download
     *
     * @param url      Url of download to listen to
     * @param listener listener to add
     */
    public void addMetadataDownloadListener(String url, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> reference = mMetadataDownloadListeners.get(url);
        if (reference == null) {
            reference = new CopyOnWriteArraySet<DownloadListener>();
            mMetadataDownloadListeners.put(url, reference);
        }
        reference.add(listener);
    }

    /**
     * Add a listener for a vertical
     *
     * @param issueUrl        Url of issue containing vertical
     * @param verticalUrl     Url of vertical
     * @param listener        listener to add
     */
    public void addVerticalDownloadListener(String issueUrl, String verticalUrl, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> reference = mVerticalDownloadListeners.get(issueUrl + verticalUrl);
        if (reference == null) {
            reference = new CopyOnWriteArraySet<DownloadListener>();
            mVerticalDownloadListeners.put(issueUrl + verticalUrl, reference);
        }
        reference.add(listener);
    }

    public void allowProgressiveDownload(boolean allow) {
        mAllowProgressiveDownload = allow;
    }

    /**
     * The service may stop only when no client is bound, the executor reports no
     * queued-but-not-running task, and the issue map for this device branch is empty.
     * onQueueComplete, onTaskRemoved, onUnbind and removeIssueDownload all stop the service
     * through this check.
     */
    public boolean canBeStopped() {
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            return !mBound && !mExecutor.hasQueuedWithoutRunning()
                    && mKindleIssueDownloads.size() == 0;
        } else {
            return !mBound && !mExecutor.hasQueuedWithoutRunning()
                    && mIssueDownloads.size() == 0;
        }
    }

    /**
     * Cancels a download
     *
     * @param future download to cancel
     */
    public void cancelDownload(DownloadFutureTask future) {
        if (future != null) {
            if (!mExecutor.remove(future)) {
                future.cancel(true);
            }
            failDownloadFutureTask(future, ERROR_CANCELED);
        }
    }

    /**
     * Cancels an issue download
     *
     * @param key Issue key to cancel download of
     */
    public void cancelIssueDownload(String key) {
        IssueDownloadTask task = null;
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            task = mKindleIssueDownloads.get(key);
            if (task != null && !task.isCancelled()) {
                CancelDownloadSingleton s = CancelDownloadSingleton.getInstance();
                Iterator<Map.Entry<String, Integer>> iterator = s.getArray().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> entry = iterator.next();
                    if (entry.getKey().equals(key)) {
                        task.cancelDownloadId = entry.getValue();
                        iterator.remove();
                        break;
                    }
                }
                // The download manager is fetched on demand from the singleton, using the task's
                // user agent, when the task has none yet.
                if (task.downloadManager == null) {
                    task.downloadManager = DownloadManagerOkHttpSingleTon.getInstance(task.userAgent, task.service.getApplicationContext()).getService();
                }
                if (task.downloadManager.isDownloading(task.cancelDownloadId)) {
                    task.downloadManager.cancel(task.cancelDownloadId);
                }
                task.service.removeIssueDownload(task.issueUrl);
                task.service.changeNotificationIssueDownloadFailed(task.issueUrl, ERROR_USER_CANCELED);
            }
        } else {
            task = mIssueDownloads.get(key);
        }

        if (task != null && !task.isCancelled()) {
            task.cancelWithReason(true, ERROR_USER_CANCELED);
        }
    }

    /**
     * Cancel metadata download
     *
     * @param url the issue url
     */
    public void cancelMetadataDownload(String url) {
        // findMetadataTask returns null when nothing is queued or running for the url, and
        // cancelDownload ignores null.
        DownloadFutureTask future = mExecutor.findMetadataTask(url);
        cancelDownload(future);
    }

    /**
     * Cancel vertical download
     *
     * @param url the issue url
     */
    public void cancelVerticalDownload(String url, String verticalUrl) {
        cancelDownload(mExecutor.findVerticalTask(url, verticalUrl));
    }

    /**
     * Informs only the notifier. Unlike onIssueDownloadFailed, no listeners are called.
     */
    public void changeNotificationIssueDownloadFailed(String key, int errorCode) {
        if (mDownloadNotifier != null) {
            mDownloadNotifier
                    .onDownloadFailed(this, new DownloadNotifier.DownloadItem(2, key), errorCode);
        }
    }

    /**
     * Empties the bookkeeping maps and the keyed listener sets only. Running executor tasks and
     * issue tasks are not cancelled, and mAllIssuesDownloadListeners is kept.
     */
    public void clearTasks() {
        mMetadataDownloadListeners.clear();
        mVerticalDownloadListeners.clear();
        mIssueDownloadListeners.clear();
        mPinches.clear();
        mIssueDownloads.clear();
        mKindleIssueDownloads.clear();
        mIssueDirectories.clear();
        mIssueDownloadPriorities.clear();
    }

    public void downloadIssue(String key, String userAgent, String downloadPath,
                              IssueDownloadListener listener, String staticDir, boolean providePreviewsEnabled,
                              boolean providePreviewsEnabledInsideApp, boolean entitled, int providePreviewsVertical,
                              boolean providePreviewsProgressive) {
        // Asks for the issue's priority with create set to true, so an issue seen for the first
        // time is given one before its task is built.
        int priority = getIssuePriority(key, true);
        downloadIssue(key, userAgent, downloadPath, listener, priority, staticDir,
                providePreviewsEnabled, providePreviewsEnabledInsideApp, entitled, providePreviewsVertical, providePreviewsProgressive);
    }

    /**
     * One task per key. A new task is stored in the branch's map before execute() starts it. An
     * existing task is only re-prioritised when the value differs. The listener is registered in
     * both cases, so a second caller can attach to a running download.
     */
    public void downloadIssue(String key, String userAgent, String downloadPath,
                              IssueDownloadListener listener, int priority, String staticDir, boolean providePreviewsEnabled,
                              boolean providePreviewsEnabledInsideApp, boolean entitled, int providePreviewsVertical,
                              boolean providePreviewsProgressive) {
        IssueDownloadTask task;
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            task = mKindleIssueDownloads.get(key);
        } else {
            task = mIssueDownloads.get(key);
        }
        if (task == null) {
            task = new IssueDownloadTask(this, key, userAgent, downloadPath, priority, staticDir,
                    providePreviewsEnabled, providePreviewsEnabledInsideApp, entitled, providePreviewsVertical,
                    providePreviewsProgressive);
            if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
                mKindleIssueDownloads.put(key, task);
            } else {
                mIssueDownloads.put(key, task);
            }
            task.execute();
        } else if (task.priority != priority) {
            task.updatePriority(priority);
        }
        if (listener != null) {
            addIssueDownloadListener(key, listener);
        }
    }

    /**
     * Lists the remote zip through Pinch and sorts its entries into an IssueDirectory. It returns
     * null when no Pinch can be made or when the central directory comes back null.
     */
    public IssueDirectory downloadIssueDirectory(String url, String issueDirectory) {
        Pinch pinch = getPinch(url, issueDirectory);
        if (pinch == null) {
            return null;
        }
        ArrayList<ExtendedZipEntry> entries = pinch.parseCentralDirectory();
        if (entries == null) {
            LogUtils.e(LOG_TAG, "pinch returned a null directory");
            return null;
        }
        IssueDirectory directory = new IssueDirectory();
        // (?i) takes effect only from that point, so just the jpg/png extension is
        // case-insensitive. For example, "verticals/v1/thumbnails/a.PNG" matches, but
        // "Verticals/v1/thumbnails/a.png" does not.
        Pattern thumbnail = Pattern.compile("^" + VERTICALS + "[^/]+/thumbnails/.*\\.(?i)(jpg|png)$");
        // The negative lookahead keeps thumbnails out of vertical content, and group 1 captures
        // the vertical name. For example, "verticals/v1/img/p.jpg" is grouped under "v1".
        Pattern vertical = Pattern.compile("^" + VERTICALS + "([^/]+)/(?!thumbnails/).+");
        Pattern issueXml = Pattern.compile("^issue\\.xml$");
        Pattern verticalXml = Pattern.compile("^" + VERTICALS + "[^/]+/vertical.xml$");
        Pattern metadataZip = Pattern.compile("^metadata\\.zip$");

        // First, find all of the vertical and thumbnails
        for (ExtendedZipEntry entry : entries) {
            String name = entry.getName();
            // Is it issue.xml?
            if (issueXml.matcher(name).matches()) {
                directory.mIssueXml = entry;
                continue;
            }

            // Is it a vertical.xml?
            if (verticalXml.matcher(name).matches()) {
                // Get vertical name
                String verticalName = name
                        .substring(name.lastIndexOf(VERTICALS) + VERTICALS.length(), name.lastIndexOf(File.separator));
                directory.mVerticalXmls.put(verticalName, entry);
                continue;
            }

            // Is it metadata.zip?
            if (metadataZip.matcher(name).matches()) {
                directory.mMetadataZip = entry;
                continue;
            }

            // Is it a thumbnail?
            if (thumbnail.matcher(name).matches()) {
                directory.mThumbnails.add(entry);
                continue;
            }

            // Is it vertical content?
            Matcher matcher = vertical.matcher(name);
            // Is this part of a vertical (and not a thumbnail)?
            if (!matcher.matches()) {
                continue;
            }
            String group = matcher.group(1);
            ArrayList<ExtendedZipEntry> verticalAssets = directory.mVerticalAssets.get(group);
            if (verticalAssets == null) {
                verticalAssets = new ArrayList<ExtendedZipEntry>();
                directory.mVerticalAssets.put(group, verticalAssets);
            }
            verticalAssets.add(entry);
        }
        return directory;
    }

    public DownloadFutureTask downloadMetadata(String url, String userAgent, String path,
                                               boolean providePreviewsEnabled, boolean providePreviewsEnabledInsideApp,
                                               boolean entitled, int providePreviewsVertical) {
        // Convenience overloads: a missing listener is passed as null and a missing priority as 0,
        // before the call reaches the packing or final overload.
        return downloadMetadata(url, userAgent, path, null, 0, providePreviewsEnabled,
                providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    public DownloadFutureTask downloadMetadata(String url, String userAgent, String path, int priority,
                                               boolean providePreviewsEnabled, boolean providePreviewsEnabledInsideApp,
                                               boolean entitled, int providePreviewsVertical) {
        return downloadMetadata(url, userAgent, path, null, priority, providePreviewsEnabled,
                providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    public DownloadFutureTask downloadMetadata(String url, String userAgent, String path, long priority,
                                               boolean providePreviewsEnabled, boolean providePreviewsEnabledInsideApp,
                                               boolean entitled, int providePreviewsVertical) {
        return downloadMetadata(url, userAgent, path, null, priority, providePreviewsEnabled,
                providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    public DownloadFutureTask downloadMetadata(String url, String userAgent, String path, DownloadListener listener,
                                               boolean providePreviewsEnabled, boolean providePreviewsEnabledInsideApp,
                                               boolean entitled, int providePreviewsVertical) {
        return downloadMetadata(url, userAgent, path, listener, 0, providePreviewsEnabled,
                providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    /**
     * The issue priority fills the upper 32 bits and the job priority the lower 32. For example,
     * issue 5 and job 3 give (5 << 32) | 3 = 21474836483. The 0xffffffffL mask stops a negative
     * job priority from sign-extending over the issue half; -1 becomes 0xffffffff, not all ones.
     */
    public DownloadFutureTask downloadMetadata(String url, String userAgent, String path, DownloadListener listener,
                                               int priority, boolean providePreviewsEnabled,
                                               boolean providePreviewsEnabledInsideApp, boolean entitled,
                                               int providePreviewsVertical) {
        // Issue priority in the upper 32 bits, download priority in the lower 32 bits
        return downloadMetadata(url, userAgent, path, listener,
                (long) getIssuePriority(url) << 32 | priority & 0xffffffffL, providePreviewsEnabled,
                providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    public DownloadFutureTask downloadMetadata(String url, String userAgent, String path, DownloadListener listener,
                                               int issuePriority, int priority, boolean providePreviewsEnabled,
                                               boolean providePreviewsEnabledInsideApp, boolean entitled,
                                               int providePreviewsVertical) {
        // Same packing as above, but the caller supplies the issue priority instead of it being
        // looked up with getIssuePriority(url).
        return downloadMetadata(url, userAgent, path, listener,
                (long) issuePriority << 32 | priority & 0xffffffffL, providePreviewsEnabled,
                providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    /**
     * One job per issue url. A new job gets its cache directory from getCacheDir(path) and is
     * submitted. For an existing job only the priority field is updated; it is not removed and
     * resubmitted the way downloadVertical does. The listener and the notifier's onDownloadAdded
     * are handled in both cases.
     */
    public DownloadFutureTask downloadMetadata(String url, String userAgent, String path, DownloadListener listener,
                                               long priority, boolean providePreviewsEnabled,
                                               boolean providePreviewsEnabledInsideApp, boolean entitled,
                                               int providePreviewsVertical) {
        DownloadFutureTask future = mExecutor.findMetadataTask(url);
        if (future == null) {
            String cacheDir = getCacheDir(path);
            MetadataDownloadRunnable runnable = new MetadataDownloadRunnable(this, url, userAgent, path, cacheDir,
                    providePreviewsEnabled, providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
            future = new DownloadFutureTask(runnable, priority);
            execute(future);
        } else if (future.priority != priority) {
            future.priority = priority;
        }
        if (listener != null) {
            addMetadataDownloadListener(url, listener);
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadAdded(this, new DownloadNotifier.DownloadItem(0, url, priority));
        }
        return future;
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String verticalPath,
                                               String verticalUrl, boolean providePreviewsEnabled, boolean providePreviewsEnabledInsideApp,
                                               boolean entitled, int providePreviewsVertical) {
        return downloadVertical(url, userAgent, verticalPath, verticalUrl, null, 0, providePreviewsEnabled,
                providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String verticalPath,
                                               String verticalUrl, int priority, boolean providePreviewsEnabled,
                                               boolean providePreviewsEnabledInsideApp, boolean entitled,
                                               int providePreviewsVertical) {
        return downloadVertical(url, userAgent, verticalPath, verticalUrl, null, priority, providePreviewsEnabled,
                providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String verticalPath,
                                               String verticalUrl, long priority, boolean providePreviewsEnabled,
                                               boolean providePreviewsEnabledInsideApp, boolean entitled,
                                               int providePreviewsVertical) {
        return downloadVertical(url, userAgent, verticalPath, verticalUrl, null, priority, providePreviewsEnabled,
                providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String verticalPath,
                                               String verticalUrl, DownloadListener listener,
                                               boolean providePreviewsEnabled, boolean providePreviewsEnabledInsideApp,
                                               boolean entitled, int providePreviewsVertical) {
        // The download priority used here is the issue's own priority, created if missing. The
        // next overload puts that same value in the upper half too, so for a first issue both
        // halves are Integer.MAX_VALUE.
        return downloadVertical(url, userAgent, verticalPath, verticalUrl, listener, getIssuePriority(url, true),
                providePreviewsEnabled, providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String verticalPath,
                                               String verticalUrl, DownloadListener listener, int priority,
                                               boolean providePreviewsEnabled, boolean providePreviewsEnabledInsideApp,
                                               boolean entitled, int providePreviewsVertical) {
        // Issue priority in the upper 32 bits, download priority in the lower 32 bits
        return downloadVertical(url, userAgent, verticalPath, verticalUrl, listener,
                (long) getIssuePriority(url) << 32 | priority & 0xffffffffL, providePreviewsEnabled,
                providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String verticalPath,
                                               String verticalUrl, DownloadListener listener, int issuePriority,
                                               int priority, boolean providePreviewsEnabled,
                                               boolean providePreviewsEnabledInsideApp, boolean entitled,
                                               int providePreviewsVertical) {
        return downloadVertical(url, userAgent, verticalPath, verticalUrl, listener,
                (long) issuePriority << 32 | priority & 0xffffffffL, providePreviewsEnabled,
                providePreviewsEnabledInsideApp, entitled, providePreviewsVertical);
    }

    /**
     * One job per issue url and vertical url pair, found with findVerticalTask. The priority is
     * compared against the packed long value.
     */
    public DownloadFutureTask downloadVertical(String url, String userAgent, String verticalPath,
                                               String verticalUrl, DownloadListener listener, long priority,
                                               boolean providePreviewsEnabled, boolean providePreviewsEnabledInsideApp,
                                               boolean entitled, int providePreviewsVertical) {
        DownloadFutureTask future = mExecutor.findVerticalTask(url, verticalUrl);
        if (future == null) {
            String cacheDir = getCacheDir(verticalPath);
            VerticalDownloadRunnable runnable = new VerticalDownloadRunnable(this, url, userAgent, verticalPath,
                    cacheDir, verticalUrl, providePreviewsEnabled, providePreviewsEnabledInsideApp, entitled,
                    providePreviewsVertical);
            future = new DownloadFutureTask(runnable, priority);
            execute(future);
        } else if (future.priority != priority) {
            // A priority queue orders an element when it is inserted, so the task is taken out,
            // changed and put back in. If remove fails the task is already running: the new value
            // is recorded but it is not submitted a second time.
            boolean queued = mExecutor.remove(future);
            future.priority = priority;
            if (queued) {
                execute(future);
            }
        }
        if (listener != null) {
            addVerticalDownloadListener(url, verticalUrl, listener);
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadAdded(this,
                    new DownloadNotifier.DownloadItem(1, url, verticalUrl, priority));
        }
        return future;
    }

    public void execute(DownloadFutureTask future) {
        mExecutor.execute(future);
    }

    /**
     * Routes a failure to the metadata or vertical failure handler by runnable type. A vertical
     * failure is reported with the runnable's verticalName as the vertical url. Runnables of any
     * other type produce no callback.
     */
    public void failDownloadFutureTask(DownloadFutureTask future, int reason) {
        DownloadRunnable runnable = future.runnable;
        if (MetadataDownloadRunnable.class.isInstance(runnable)) {
            onMetadataDownloadFailed(runnable.url, reason);
        } else if (VerticalDownloadRunnable.class.isInstance(runnable)) {
            onVerticalDownloadFailed(((VerticalDownloadRunnable) runnable).url,
                    ((VerticalDownloadRunnable) runnable).verticalName, reason);
        }
    }

    public DownloadNotifier getDownloadNotifier() {
        return mDownloadNotifier;
    }

    /**
     * Grabs the IssueDirectory from the given zip, either from the cache or by downloading it.
     *
     * @param url            url of the issue to get the directory of
     * @param downloadPath   path to location of the downloaded issue
     * @return null if unable to download IssueDirectory, IssueDirectory otherwise
     */
    public IssueDirectory getIssueDirectory(String url, String downloadPath) {
        IssueDirectory directory = mIssueDirectories.get(url);
        if (directory == null) {
            directory = downloadIssueDirectory(url, downloadPath);
            if (directory == null) {
                LogUtils.e(LOG_TAG, "Unable to fetch issue directory");
                return null;
            }
            mIssueDirectories.put(url, directory);
        }
        return directory;
    }

    /**
     * @param key issue key to query for download progress
     * @return the download progress
     */
    public DownloadProgress getIssueDownloadProgress(String key) {
        IssueDownloadTask task = null;
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            task = mKindleIssueDownloads.get(key);
        } else {
            task = mIssueDownloads.get(key);
        }
        if (task == null || task.isCancelled()) {
            return new DownloadProgress(-1, -1);
        }
        return new DownloadProgress(task.bytesDownloaded, task.totalSize);
    }

    public int getIssuePriority(String url) {
        return getIssuePriority(url, false);
    }

    /**
     * @param url    the issue url
     * @param create true to assign a priority if the issue has none yet
     * @return the priority of the issue
     */
    public int getIssuePriority(String url, boolean create) {
        Integer current = mIssueDownloadPriorities.get(url);
        if (current != null) {
            return current;
        }
        if (!create) {
            return 0;
        }
        if (mIssueDownloadPriorities.size() == 0) {
            mIssueDownloadPriorities.put(url, Integer.MAX_VALUE);
            return Integer.MAX_VALUE;
        }
        // A new issue gets one less than the lowest existing priority, but never below zero
        List<Integer> priorities = new ArrayList<>(mIssueDownloadPriorities.values());
        Collections.sort(priorities);
        int priority = priorities.get(0) - 1;
        if (priority < 0) {
            mIssueDownloadPriorities.put(url, 0);
            return 0;
        }
        mIssueDownloadPriorities.put(url, priority);
        return priority;
    }

    /**
     * @param url the issue url to query for download progress
     * @return the download progress
     */
    public DownloadProgress getMetadataDownloadProgress(String url) {
        // Reads progress straight from the queued or running runnable. It returns (-1, -1) once
        // the job has left the executor, whether it finished or not.
        DownloadFutureTask task = mExecutor.findMetadataTask(url);
        if (task != null) {
            return new DownloadProgress(task.runnable.progress, task.runnable.totalSize);
        }
        return new DownloadProgress(-1, -1);
    }

    /**
     * Creates and caches a Pinch per url. A malformed url is logged and returns null, and nothing
     * is cached for it.
     */
    public Pinch getPinch(String url, String downloadPath) {
        Pinch pinch = mPinches.get(url);
        if (pinch == null) {
            try {
                pinch = new Pinch(new URL(url), downloadPath);
            } catch (MalformedURLException e) {
                LogUtils.e(LOG_TAG, "Unable to create pinch", e);
                return null;
            }
            mPinches.put(url, pinch);
        }
        return pinch;
    }

    /**
     * @param url         the issue url to query for download progress
     * @param verticalUrl the vertical url to query for download progress
     * @return the download progress
     */
    public DownloadProgress getVerticalDownloadProgress(String url, String verticalUrl) {
        DownloadFutureTask task = mExecutor.findVerticalTask(url, verticalUrl);
        if (task != null) {
            return new DownloadProgress(task.runnable.progress, task.runnable.totalSize);
        }
        return new DownloadProgress(-1, -1);
    }

    public boolean isConnectionAvailable() {
        // Stricter than the connectivity receiver: the network must also report
        // DetailedState.CONNECTED. onCreate uses this to seed mConnectionAvailable.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected() &&
                    activeNetwork.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    public boolean isConnectionMetered() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
    }

    /**
     * True while a task for the url sits in this branch's map. Tasks leave the map through
     * removeIssueDownload, clearTasks or a service restart.
     */
    public boolean isDownloadingIssue(String url) {
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            return mKindleIssueDownloads.get(url) != null;
        } else {
            return mIssueDownloads.get(url) != null;
        }
    }

    /**
     * @param url the url of the download
     * @return true if the url is enqueued, false otherwise
     */
    public boolean isDownloadingMetadata(String url) {
        return mExecutor.findMetadataTask(url) != null;
    }

    /**
     * @param url      the url of the download
     * @param vertical the vertical url
     * @return true if the vertical of the issue is enqueued, false otherwise
     */
    public boolean isDownloadingVertical(String url, String vertical) {
        return mExecutor.findVerticalTask(url, vertical) != null;
    }

    /**
     * An issue is progressive when its zip contains metadata.zip. This can trigger a network fetch
     * of the zip directory if it is not cached yet, and it returns false when that fetch fails.
     */
    public boolean isIssueProgressive(String key, String downloadPath) {
        IssueDirectory directory = getIssueDirectory(key, downloadPath);
        if (directory == null) {
            return false;
        }
        return directory.mMetadataZip != null;
    }

    public boolean isProgressiveDownloadAllowed() {
        return mAllowProgressiveDownload;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A single flag, not a count of clients. It is cleared by onUnbind, which the system calls
        // after all clients have unbound.
        mBound = true;
        return mBinder;
    }

    /**
     * Called when we connect after being disconnected
     */
    public void onConnected() {
        // Resumes only a paused executor. onDisconnected pauses only a running one, so each
        // transition acts once.
        if (mExecutor.isPaused()) {
            mExecutor.resume();
        }
    }

    @Override
    public void onCreate() {
        mPreferences = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        String queue = mPreferences.getString(PREFERENCE_QUEUE_KEY, null);
        String notifierData = mPreferences.getString(PREFERENCE_NOTIFIER_KEY, null);
        String issueData = mPreferences.getString(PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY, null);
        String notifierClassName = mPreferences.getString(PREFERENCE_NOTIFIER_CLASS_KEY, null);
        // Clear to make sure we don't use old data if something goes wrong with this
        mPreferences.edit().clear().apply();

        // If we have a notifier class...
        if (!TextUtils.isEmpty(notifierClassName)) {
            try {
                // Load class
                Class<?> clazz = Class.forName(notifierClassName);

                // Make sure it extends DownloadNotifier
                if (DownloadNotifier.class.isAssignableFrom(clazz)) {
                    // Create DownloadNotifier
                    mDownloadNotifierClass = (Class<? extends DownloadNotifier>) clazz;
                    LogUtils.w(LOG_TAG, "Recreating notifier as " +
                            mDownloadNotifierClass.getSimpleName());
                    mDownloadNotifier = ((Class<? extends DownloadNotifier>)
                            clazz).newInstance();
                } else {
                    LogUtils.e(LOG_TAG, "Notifier class not assignable from DownloadNotifier");
                }
            } catch (ClassNotFoundException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
            } catch (InstantiationException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
            } catch (IllegalAccessException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
            }
        } else {
            LogUtils.d(LOG_TAG, "No notifier class to restore");
        }

        // If we have a queue
        if (!TextUtils.isEmpty(queue)) {
            try {
                // Recreate download
                addDownloads(new Downloads(queue));
            } catch (JSONException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate queue", e);
            }
        }

        // If we have issue data
        if (!TextUtils.isEmpty(issueData)) {
            try {
                // Recreate issue downloads
                JSONArray array = new JSONArray(issueData);
                for (int i = 0; i < array.length(); i++) {
                    // Each issue task is rebuilt from its saved JSON, stored under its issueUrl
                    // and restarted. A malformed entry stops the loop, and entries restored before
                    // it keep running.
                    IssueDownloadTask task = new IssueDownloadTask(this, array.getJSONObject(i));
                    if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
                        mKindleIssueDownloads.put(task.issueUrl, task);
                    } else {
                        mIssueDownloads.put(task.issueUrl, task);
                    }
                    task.execute();
                }
            } catch (JSONException e) {
                LogUtils.e(LOG_TAG, "Unable to restore issue downloads", e);
            }
        }

        // If we have notifier data
        if (mDownloadNotifier != null && !TextUtils.isEmpty(notifierData)) {
            try {
                // Pass data to notifier
                mDownloadNotifier.onRestoreState(new JSONObject(notifierData));
            } catch (JSONException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate notifier data", e);
            }
        }

        // Seeded before the receiver is registered, so the receiver only reacts to real changes
        // from this state.
        mConnectionAvailable = isConnectionAvailable();
        registerReceiver(mOnNetworkConnectivityChanged,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mDeleteNotificationReceiver,
                new IntentFilter(getDeleteNotificationAction(this)));
        // The reader asks for vertical downloads and (un)registers its listeners through events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Receivers and the EventBus subscription are removed before saveState shuts down the
        // executor and cancels issue tasks, so no new event can queue work in the meantime.
        unregisterReceiver(mOnNetworkConnectivityChanged);
        unregisterReceiver(mDeleteNotificationReceiver);
        EventBus.getDefault().unregister(this);

        saveState();
    }

    /**
     * Called when connectivity has been lost
     */
    public void onDisconnected() {
        if (mExecutor.isRunning()) {
            mExecutor.pause();
        }
    }

    /**
     * Called when an issue download has failed.
     */
    public void onIssueDownloadFailed(String key, int reason) {
        // Builds a fresh list from the per-issue set and the global set. The notify thread then
        // iterates a snapshot, not the live sets. The per-issue set stays registered after a
        // failure.
        List<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
        Collection<IssueDownloadListener> temp = mIssueDownloadListeners.get(key);
        if (temp != null) {
            listeners.addAll(temp);
        }
        listeners.addAll(mAllIssuesDownloadListeners);
        if (listeners.size() > 0) {
            new FailureNotifyThread(key, listeners, reason).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier
                    .onDownloadFailed(this, new DownloadNotifier.DownloadItem(2, key), reason);
        }
    }

    /**
     * Called when an issue download completes
     */
    public void onIssueDownloaded(String key) {
        List<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
        Collection<IssueDownloadListener> temp = mIssueDownloadListeners.get(key);
        if (temp != null) {
            listeners.addAll(temp);
        }
        listeners.addAll(mAllIssuesDownloadListeners);
        if (listeners.size() > 0) {
            new CompletionNotifyThread(key, listeners).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier
                    .onDownloadComplete(this, new DownloadNotifier.DownloadItem(2, key));
        }

        // Besides the listener and notifier callbacks, completion is broadcast on the default
        // EventBus with mDownloadedIssuesButton set to 1.
        DownloadedIssuesEvent event = new DownloadedIssuesEvent();
        event.mDownloadedIssuesButton = 1;
        EventBus.getDefault().post(event);
    }

    /**
     * Called when the extraction of an issue starts
     */
    public void onIssueExactionStarted(String key) {
        // Same fan-out as the other issue callbacks: per-issue listeners plus global listeners,
        // delivered on the notifier thread, then the notifier.
        final List<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
        final Collection<IssueDownloadListener> temp = mIssueDownloadListeners.get(key);
        if (temp != null) {
            listeners.addAll(temp);
        }
        listeners.addAll(mAllIssuesDownloadListeners);
        if (listeners.size() > 0) {
            new IssueExtractionStartedThread(key, listeners).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier
                    .onExtractionStarted(this, new DownloadNotifier.DownloadItem(2, key));
        }
    }

    /**
     * Called when an issue download progress update is received
     *
     * @param key       url of the download
     * @param downloads current progress
     * @param total     total size of the download
     */
    public void onIssueProgress(String key, long downloads, long total) {
        // Called for each progress update of an issue task, so it hands one ProgressNotifyThread
        // per update to the shared notifier thread.
        List<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
        Collection<IssueDownloadListener> temp = mIssueDownloadListeners.get(key);
        if (temp != null) {
            listeners.addAll(temp);
        }
        listeners.addAll(mAllIssuesDownloadListeners);
        if (listeners.size() > 0) {
            new ProgressNotifyThread(key, listeners, downloads, total).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadProgress(this,
                    new DownloadNotifier.DownloadItem(2, key), downloads, total);
        }
    }

    /**
     * Called when a download has failed.
     *
     * @param url    url of the download that failed
     * @param reason reason for failure
     */
    public void onMetadataDownloadFailed(String url, int reason) {
        // Removing the set means each listener hears about this download's failure once and is
        // then dropped. Issue listeners are not told about metadata failures.
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.remove(url);
        if (listeners != null) {
            new FailureNotifyThread(url, listeners, reason).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier
                    .onDownloadFailed(this, new DownloadNotifier.DownloadItem(0, url), reason);
        }
    }

    /**
     * Called when a download completes
     *
     * @param url url of the download
     */
    public void onMetadataDownloaded(String url) {
        // Metadata listeners are removed and told of completion. Per-issue listeners for the same
        // url, but not global ones, also get onMetadataDownloadComplete and stay registered.
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.remove(url);
        if (listeners != null) {
            new CompletionNotifyThread(url, new ArrayList<>(listeners)).start();
        }

        CopyOnWriteArraySet<IssueDownloadListener> issueDownloadListeners = mIssueDownloadListeners.get(url);
        if (issueDownloadListeners != null) {
            new IssueMetadataCompleteThread(url, new ArrayList<>(issueDownloadListeners)).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier
                    .onDownloadComplete(this, new DownloadNotifier.DownloadItem(0, url));
        }
    }

    /**
     * Called when a download progress update is received
     *
     * @param url      url of the download
     * @param progress current progress
     * @param total    total size of the download
     */
    public void onMetadataProgress(String url, long progress, long total) {
        // The live set is passed without copying. The notify thread iterates whatever the set
        // holds when it runs, so a listener removed in the meantime may still be skipped and one
        // added may still be called.
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.get(url);
        if (listeners != null) {
            new ProgressNotifyThread(url, listeners, progress, total).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadProgress(this,
                    new DownloadNotifier.DownloadItem(0, url), progress, total);
        }
    }

    @Override
    public void onQueueComplete() {
        // The executor has drained, but a bound client or a pending issue task still keeps the
        // service alive.
        if (canBeStopped()) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. onCreate then restores
        // whatever saveState last wrote.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // State is saved only when the service is about to stop, because saving shuts down the
        // executor and cancels the issue downloads.
        if (canBeStopped()) {
            saveState();
            stopSelf();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning the superclass result keeps the default behaviour of Service.onUnbind, which
        // returns false, so later binds go to onBind, not onRebind.
        mBound = false;
        if (canBeStopped()) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    /**
     * Called when a download has failed.
     *
     * @param url    url of the download that failed
     * @param verticalUrl vertical url of download that failed
     * @param reason reason for failure
     */
    public void onVerticalDownloadFailed(String url, String verticalUrl, int reason) {
        // Listeners are looked up under the concatenated key but are called with the issue url
        // only, so a listener watching several verticals of one issue cannot tell them apart from
        // the url.
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners
                .remove(url + verticalUrl);
        if (listeners != null) {
            new FailureNotifyThread(url, listeners, reason).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadFailed(this,
                    new DownloadNotifier.DownloadItem(1, url, verticalUrl), reason);
        }
    }

    /**
     * Called when a vertical download has completed.
     *
     * @param url         url of the download
     * @param verticalUrl URL of the vertical that finished.
     */
    public void onVerticalDownloaded(String url, String verticalUrl) {
        // Completion removes the listener set, like a failure does, so vertical listeners must
        // register again for any later download of the same vertical.
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners
                .remove(url + verticalUrl);
        if (listeners != null) {
            new CompletionNotifyThread(url, new ArrayList<>(listeners)).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadComplete(this,
                    new DownloadNotifier.DownloadItem(1, url, verticalUrl));
        }
    }

    public void onVerticalProgress(String url, String verticalUrl, long progress, long total) {
        // Looks up the set without removing it, because progress arrives many times before the
        // final completion or failure.
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners
                .get(url + verticalUrl);
        if (listeners != null) {
            new ProgressNotifyThread(url, listeners, progress, total).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadProgress(this,
                    new DownloadNotifier.DownloadItem(1, url, verticalUrl), progress, total);
        }
    }

    /**
     * Called by issue tasks and by cancelIssueDownload. Dropping the last task can let the service
     * stop at once if no client is bound.
     */
    public void removeIssueDownload(String issueUrl) {
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            mKindleIssueDownloads.remove(issueUrl);
        } else {
            mIssueDownloads.remove(issueUrl);
        }
        if (canBeStopped()) {
            stopSelf();
        }
    }

    public boolean removeIssueDownloadListener(IssueDownloadListener listener) {
        return mAllIssuesDownloadListeners.remove(listener);
    }

    /**
     * Remove a listener for a given issue and specific listener.
     *
     * @param url      url of issue to receive callbacks for
     * @param listener listener to remove
     * @return true if any listeners removed, false otherwise
     */
    public boolean removeIssueDownloadListener(String url, IssueDownloadListener listener) {
        // Returns false when the url has no set or the listener was not in it. An emptied set
        // stays in the map until clearTasks.
        CopyOnWriteArraySet<IssueDownloadListener> reference = mIssueDownloadListeners.get(url);
        if (reference != null) {
            return reference.remove(listener);
        }
        return false;
    }

    public boolean removeMetadataDownloadListener(String url, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> reference = mMetadataDownloadListeners.get(url);
        if (reference != null) {
            return reference.remove(listener);
        }
        return false;
    }

    public boolean removeVerticalDownloadListener(String url, String verticalUrl,
                                                  DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> reference = mVerticalDownloadListeners
                .get(url + verticalUrl);
        if (reference != null) {
            return reference.remove(listener);
        }
        return false;
    }

    /**
     * Saves the state of the service.  Use onCreate to restore.  Normally called when service is termined.
     */
    public void saveState() {
        List<Runnable> runningTasks = new ArrayList<Runnable>();
        for (Runnable runnable : mExecutor.runningTasks) {
            if (DownloadFutureTask.class.isInstance(runnable)) {
                DownloadFutureTask future = (DownloadFutureTask) runnable;
                // Skips running tasks that already finished or were cancelled, so they are not
                // replayed on restart.
                if (!future.isDone() && !future.isCancelled()) {
                    runningTasks.add(runnable);
                }
            }
        }
        // shutdownNow interrupts the running task and returns the queued ones. After this the
        // executor does not take the queued tasks again.
        runningTasks.addAll(mExecutor.shutdownNow());

        // Get issues that are still currently downloading
        JSONArray issueDownloadStates = new JSONArray();

        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            Collection<IssueDownloadTask> issues = mKindleIssueDownloads.values();
            // Go through issues
            for (IssueDownloadTask task : issues) {
                // Get state of task
                JSONObject object = task.saveState();
                // If successfully saved state
                if (object != null) {
                    // Save
                    issueDownloadStates.put(object);
                }
                // Stop the issue download
                task.cancelWithReason(true, ERROR_SERVICE_RESTART);
            }
        } else {
            Collection<IssueDownloadTask> issues = mIssueDownloads.values();
            // Go through issues
            for (IssueDownloadTask task : issues) {
                // Get state of task
                JSONObject object = task.saveState();
                // If successfully saved state
                if (object != null) {
                    // Save
                    issueDownloadStates.put(object);
                }
                // Stop the issue download
                task.cancelWithReason(true, ERROR_SERVICE_RESTART);
            }
        }

        SharedPreferences.Editor edit = mPreferences.edit();

        // If we have any issue download states to save
        if (issueDownloadStates.length() > 0) {
            edit.putString(PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY, issueDownloadStates.toString());
        }

        // If we have any tasks to save
        if (!runningTasks.isEmpty()) {
            ArrayList<Downloads.DownloadData> queue = new ArrayList<>(runningTasks.size());

            // Go through tasks to save
            for (Runnable runnable : runningTasks) {
                if (DownloadFutureTask.class.isInstance(runnable)) {
                    DownloadFutureTask future = (DownloadFutureTask) runnable;

                    // If the future hasn't finished yet
                    if (!future.isDone()) {
                        // Save information
                        DownloadRunnable runnable1 = future.runnable;
                        Downloads.DownloadData download = new Downloads.DownloadData();

                        // Determine type
                        if (MetadataDownloadRunnable.class.isInstance(runnable1)) {
                            // 0 marks metadata and 1 marks a vertical, the same values
                            // addDownloads dispatches on. A vertical also records its verticalName
                            // so downloadVertical can rebuild it.
                            download.type = 0;
                        } else if (VerticalDownloadRunnable.class.isInstance(runnable1)) {
                            download.type = 1;
                            download.vertical = ((VerticalDownloadRunnable) runnable1).verticalName;
                        }
                        download.url = runnable1.url;
                        download.user_agent = runnable1.userAgent;
                        download.download_directory = runnable1.downloadDirectory;
                        // Saves the packed long priority, so a restored job keeps both its issue
                        // half and its job half.
                        download.priority = future.priority;
                        download.preview_enabled = runnable1.previewEnabled;
                        download.product_preview_enabled = runnable1.productPreviewEnabled;
                        download.is_product_entitled = runnable1.productEntitled;
                        download.product_preview_index = runnable1.productPreviewIndex;

                        queue.add(download);
                    }
                } else {
                    LogUtils.w(LOG_TAG, new StringBuilder("Queue item was not a DownloadFutureTask, it " +
                            "was: ").append(runnable.getClass().getSimpleName()).toString());
                }
            }
            Downloads downloads = new Downloads();
            downloads.setQueue(queue);
            LogUtils.d(LOG_TAG, "Saving queue: " + downloads);
            // If able to save queue
            try {
                edit.putString(PREFERENCE_QUEUE_KEY, downloads.toJson().toString());
            } catch (JSONException e) {
                LogUtils.e(LOG_TAG, "Unable to save queue", e);
            }
        }

        // If there is a notifier to store state
        if (mDownloadNotifierClass != null) {
            // Get state
            JSONObject object = mDownloadNotifier.onSaveState();
            // If state is not null
            if (object != null) {
                // Save
                edit.putString(PREFERENCE_NOTIFIER_KEY, object.toString());
            }
            // Save the notifier class name
            edit.putString(PREFERENCE_NOTIFIER_CLASS_KEY, mDownloadNotifierClass.getName());
        }

        // If unable to save state
        if (!edit.commit()) {
            LogUtils.e(LOG_TAG, "Failed to save state");
        }
    }

    /**
     * Lets a caller push a connectivity state. Like the receiver, it calls onConnected or
     * onDisconnected only on an actual change.
     */
    public void setConnectionAvailable(boolean connectionAvailable) {
        if (mConnectionAvailable != connectionAvailable) {
            mConnectionAvailable = connectionAvailable;
            if (connectionAvailable) {
                onConnected();
            } else {
                onDisconnected();
            }
        }
    }

    /**
     * Set the download notifier.
     *
     * @param notifierClass class of the notifier to use
     * @return success of setting notifier
     */
    public boolean setDownloadNotifier(Class<? extends DownloadNotifier> notifierClass) {
        mDownloadNotifierClass = notifierClass;
        try {
            mDownloadNotifier = notifierClass.newInstance();
        } catch (InstantiationException e) {
            LogUtils.e(LOG_TAG, "Unable to create notifier", e);
        } catch (IllegalAccessException e) {
            LogUtils.e(LOG_TAG, "Unable to create notifier", e);
        }
        return mDownloadNotifier != null;
    }

    /**
     * An unchanged priority returns at once. The new value is stored for future jobs, then applied
     * to queued executor jobs of this url through setPriority and to matching tasks in
     * mIssueDownloads. Kindle issue tasks are not visited by this loop.
     */
    public void setIssuePriority(String url, int priority) {
        Integer current = mIssueDownloadPriorities.get(url);
        if (current != null && current == priority) {
            return;
        }
        // Change priority of future requests
        mIssueDownloadPriorities.put(url, priority);

        // Change priority of pending requests
        Collection<Runnable> queue = mExecutor.getQueue();
        for (Runnable runnable : queue) {
            if (DownloadFutureTask.class.isInstance(runnable)) {
                DownloadFutureTask future = (DownloadFutureTask) runnable;
                if (url.equals(future.runnable.url)) {
                    if (future.getPriority() != priority) {
                        future.setPriority(priority);
                    }
                }
            }
        }

        Collection<IssueDownloadTask> issues = mIssueDownloads.values();
        // Change priority of issue download
        for (IssueDownloadTask task : issues) {
            if (url.equals(task.issueUrl)) {
                task.updatePriority(priority);
            }
        }
    }

    /**
     * A vertical the reader wants to show: queued (or re-prioritised) like downloadVertical.
     */
    public void onEvent(DownloadVerticalEvent event) {
        downloadVertical(event.getIssueUrl(), event.getUserAgent(), event.getDownloadDirectory(),
                event.getVerticalLink(), event.getListener(), event.getPriority(), event.getPreviewEnabled(),
                event.getProductPreviewEnabled(), event.getIsProductEntitled(), event.getProductPreviewIndex());
    }

    /**
     * Adds or removes a reader's listener of a vertical download.
     */
    public void onEvent(VerticalDownloadListenerEvent event) {
        if (event.getListener() == null) {
            return;
        }
        if (event.getAction() == VerticalDownloadListenerEvent.ACTION_ADD) {
            addVerticalDownloadListener(event.getIssueUrl(), event.getVerticalLink(), event.getListener());
        } else {
            removeVerticalDownloadListener(event.getIssueUrl(), event.getVerticalLink(), event.getListener());
        }
    }

    /**
     * Callbacks for these listeners are made on the shared NOTIFIER thread, not on the thread that
     * reported the event.
     */
    public static interface DownloadListener {
        /**
         * Called when the download of
         * <code>url</code> has completed.
         *
         * @param url url of the download
         */
        public void onComplete(String url);

        /**
         * Called when the download of
         * <code>url</code> has failed.
         *
         * @param url    url of the download
         * @param reason Reason the download failed
         */
        public void onFailed(String url, int reason);

        /**
         * Called when the download of
         * <code>url</code> has made some progress.
         *
         * @param url      url of the download
         * @param progress amount of bytes currently downloaded
         * @param total    size of the download in bytes
         */
        public void onProgress(String url, long progress, long total);
    }

    /**
     * Simplified ListenerNotifyThreads used to send notifications to DownloadListeners
     */
    public abstract class ListenerNotifyThread extends Thread {
        public final Collection<? extends DownloadListener> listeners;
        public final String url;

        public ListenerNotifyThread(String url,
                                    Collection<? extends DownloadListener> listeners) {
            super();
            this.listeners = listeners;
            this.url = url;
        }

        // One background thread runs the notifications in the order they are sent, so a late
        // extraction-started call never overrides the completion that followed it.
        @Override
        public synchronized void start() {
            NOTIFIER.execute(this);
        }
    }

    /**
     * Static, so one ordered queue is shared by all instances of this service and outlives each
     * one. onDestroy does not shut it down.
     */
    private static final ExecutorService NOTIFIER =
            Executors.newSingleThreadExecutor();

    /**
     * ListenerNotifyThread class to notify a specific number of listeners that a download is
     * complete.
     */
    public class CompletionNotifyThread extends ListenerNotifyThread {
        public CompletionNotifyThread(String url,
                                      Collection<? extends DownloadListener> listenerReferences) {
            super(url, listenerReferences);
        }

        @Override
        public void run() {
            // Thread.run with no target Runnable does nothing, so this call has no effect before
            // the listener loop.
            super.run();
            for (DownloadListener listener : listeners) {
                listener.onComplete(url);
            }
        }
    }

    /**
     * ListenerNotifyThread class to notify a specific number of listeners that a download has
     * failed.
     */
    public class FailureNotifyThread extends ListenerNotifyThread {
        public final int mReason;

        public FailureNotifyThread(String url,
                                   Collection<? extends DownloadListener> listeners, int reason) {
            super(url, listeners);
            mReason = reason;
        }

        @Override
        public void run() {
            super.run();
            for (DownloadListener listener : listeners) {
                listener.onFailed(url, mReason);
            }
        }
    }

    /**
     * ListenerNotifyThread class to inform a listener that the extraction of an issue has begun.
     */
    public class IssueExtractionStartedThread extends
            ListenerNotifyThread {
        public IssueExtractionStartedThread(String url,
                                            Collection<? extends IssueDownloadListener> listenerReferences) {
            super(url, listenerReferences);
        }

        @Override
        public void run() {
            super.run();
            // The constructor accepts only collections of IssueDownloadListener, which is why this
            // cast holds for each element.
            for (DownloadListener listener : listeners) {
                ((IssueDownloadListener) listener).onExtractionStarted(url);
            }
        }
    }

    /**
     * ListenerNotifyThread class to inform a listener that the metadata of an issue has been downloaded.
     */
    public class IssueMetadataCompleteThread extends ListenerNotifyThread {
        public IssueMetadataCompleteThread(String url,
                                      Collection<? extends IssueDownloadListener> listenerReferences) {
            super(url, listenerReferences);
        }

        @Override
        public void run() {
            super.run();
            // Only per-issue listeners reach this thread: onMetadataDownloaded builds it from
            // mIssueDownloadListeners and leaves out the global set.
            for (DownloadListener listener : listeners) {
                ((IssueDownloadListener) listener).onMetadataDownloadComplete(url);
            }
        }
    }

    /**
     * ListenerNotifyThread class to notify a specific number of listeners of a download's progress.
     */
    public class ProgressNotifyThread extends ListenerNotifyThread {
        public final long mProgress;
        public final long mTotal;

        public ProgressNotifyThread(String url,
                                    Collection<? extends DownloadListener> listenerReferences, long progress,
                                    long total) {
            super(url, listenerReferences);
            mProgress = progress;
            mTotal = total;
        }

        @Override
        public void run() {
            super.run();
            for (DownloadListener listener : listeners) {
                listener.onProgress(url, mProgress, mTotal);
            }
        }
    }

    /**
     * Adds the two issue-only stages. Per-issue and global listeners get onExtractionStarted; only
     * per-issue ones get onMetadataDownloadComplete.
     */
    public static interface IssueDownloadListener extends DownloadListener {
        /**
         * Called when the extraction of
         * <code>url</code> has started.
         * @param url url of the download
         */
        public void onExtractionStarted(String url);

        /**
         * Called when the metadata of
         * <code>url</code> has been downloaded.
         * @param url url of the download
         */
        public void onMetadataDownloadComplete(String url);
    }

    /**
     * DownloadListener that ignores all callbacks.
     */
    public static class SimpleDownloadListener implements DownloadListener {
        @Override
        public void onComplete(String url) {}

        @Override
        public void onFailed(String url, int reason) {}

        @Override
        public void onProgress(String url, long progress, long total) {}
    }

    /**
     * Empty base covering all five issue callbacks, for listeners that only care about a few of
     * them.
     */
    public static class SimpleIssueDownloadListener  implements IssueDownloadListener {
        @Override
        public void onComplete(String url) {}

        @Override
        public void onFailed(String url, int reason) {}

        @Override
        public void onProgress(String url, long progress, long total) {}

        @Override
        public void onExtractionStarted(String url) {}

        @Override
        public void onMetadataDownloadComplete(String url) {}
    }
}
