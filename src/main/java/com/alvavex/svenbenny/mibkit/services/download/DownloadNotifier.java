package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Base class for the system tray {@link Notification}s shown for the
 * downloads of {@link MIBDownloadService}.
 *
 * @see MIBDownloadService
 */
public abstract class DownloadNotifier {

    /**
     * The type value for a metadata download.
     *
     * @see DownloadItem#getType()
     */
    public static final int TYPE_METADATA = 0;

    /**
     * The type value for a vertical download.
     *
     * @see DownloadItem#getType()
     */
    public static final int TYPE_VERTICAL = 1;

    /**
     * The type value for an issue download.
     *
     * @see DownloadItem#getType()
     */
    public static final int TYPE_ISSUE = 2;
    
    /**
     * Every notification is posted and cancelled under this tag, so ids only need to be unique
     * within it.
     */
    public static final String NOTIFICATION_TAG = "MIBDownloadService";

    /**
     * Class which represents a download.
     */
    public static class DownloadItem implements Comparable<DownloadItem> {

        /**
         * One of the TYPE_ constants.
         */
        public int mType;
        public String mIssueUrl;
        public String mVerticalLink;
        public long mPriority;

        /** Create {@link DownloadItem} for a {@link DownloadNotifier#TYPE_METADATA} or {@link DownloadNotifier#TYPE_ISSUE}. */
        public DownloadItem(int type, String issueUrl) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = null;
            // -1 marks no priority given; items with it sort before any non-negative priority.
            mPriority = -1L;
        }

        /** Create {@link DownloadItem} for a {@link DownloadNotifier#TYPE_VERTICAL}. */
        public DownloadItem(int type, String issueUrl, String verticalLink) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = verticalLink;
            mPriority = -1L;
        }

        /** Create {@link DownloadItem} with all data set. */
        public DownloadItem(int type, String issueUrl, String verticalLink, long priority) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = verticalLink;
            mPriority = priority;
        }

        /** Create {@link DownloadItem} for a {@link DownloadNotifier#TYPE_METADATA} or {@link DownloadNotifier#TYPE_ISSUE} and specify the priority. */
        public DownloadItem(int type, String issueUrl, long priority) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = null;
            mPriority = priority;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            // The exact class must match, so subclasses never compare equal to this class.
            if (o == null || DownloadItem.class != o.getClass())
                return false;

            DownloadItem that = (DownloadItem) o;

            if (mType != that.mType)
                return false;
            // Throws NullPointerException when the issue url is null.
            if (!mIssueUrl.equals(that.mIssueUrl))
                return false;
            if (mVerticalLink != null ? !mVerticalLink.equals(that.mVerticalLink) : that.mVerticalLink != null)
                return false;

            return true;
        }

        /** Get the url of the issue which this download belongs to. */
        public String getIssueUrl() {
            return mIssueUrl;
        }

        /**
         * Get the priority of this download item. The default value is -1.
         */
        public long getPriority() {
            return mPriority;
        }

        /**
         * Get the type of this download item. This is one of the
         * <code>DownloadNotifier.TYPE_*</code> values.
         */
        public int getType() {
            return mType;
        }

        /**
         * If the type is {@link #TYPE_VERTICAL} this returns the vertical link,
         * otherwise null.
         */
        public String getVerticalLink() {
            return mVerticalLink;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, and ignores priority as equals does.
            int result = mType;
            result = 31 * result + mIssueUrl.hashCode();
            result = 31 * result + (mVerticalLink != null ? mVerticalLink.hashCode() : 0);
            return result;
        }

        /**
         * Ordering includes priority but equals does not, so two equal items with different
         * priorities do not compare as 0.
         */
        @Override
        public int compareTo(DownloadItem another) {
            //First on priority
            if (mPriority < another.mPriority) {
                return -1;
            } else if (mPriority > another.mPriority) {
                return 1;
            }

            //Second on the issue url
            int cmp = mIssueUrl.compareTo(another.mIssueUrl);
            if (cmp != 0) {
                return cmp;
            }

            //Third on the type
            if (mType < another.mType) {
                return -1;
            } else if (mType > another.mType) {
                return 1;
            }

            //Fourth on the vertical link
            if (mVerticalLink == null || another.mVerticalLink == null) {
                return 0;
            }
            return mVerticalLink.compareTo(another.mVerticalLink);
        }
    }

    /**
     * Get the JSON state to be saved. It may be null.
     */
    public abstract JSONObject onSaveState();

    /**
     * Restore state information. This is the result of
     * {@link #onSaveState()}.
     */
    public abstract void onRestoreState(JSONObject jsonObject);

    /**
     * Download was added.
     */
    public abstract void onDownloadAdded(Context context, DownloadItem item);

    /**
     * Download progress updated.
     */
    public abstract void onDownloadProgress(Context context, DownloadItem item, long downloadedBytes, long totalBytes);

    /**
     * Download complete.
     */
    public abstract void onDownloadComplete(Context context, DownloadItem item);

    /**
     * Extraction has started.
     */
    public abstract void onExtractionStarted(Context context, DownloadItem item);
    
    /**
     * Download failed with the given error code.
     */
    public abstract void onDownloadFailed(Context context, DownloadItem item, int errorCode);

    /**
     * A notification was removed.
     */
    public abstract void onNotificationRemoved(Context context, Bundle extras);

    /**
     * Dismiss the {@link Notification} with id <code>notificationId</code>.
     */
    public static void cancel(Context context, final int notificationId) {
        // Cancels under NOTIFICATION_TAG, so only notifications posted by notify here are
        // affected.
        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_TAG, notificationId);
    }
    
    /**
     * Get a {@link PendingIntent} that has the contents of
     * <code>extras</code> in the intent. Set the
     * {@link PendingIntent#FLAG_ONE_SHOT} flag.
     */
    public static PendingIntent getDeleteIntent(Context context, final int requestCode, final Bundle extras) {
        Intent deleteIntent = new Intent(MIBDownloadService.getDeleteNotificationAction(context)).putExtras(extras);
        // The request code separates intents with different extras; reusing one code with
        // identical intents can make the system reuse the same PendingIntent.
        return PendingIntent.getBroadcast(context, requestCode, deleteIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Post the notification {@code notification} with id
     * <code>notificationId</code>.
     * <p>
     * Similar to calling
     * {@link NotificationManager#notify(String, int, Notification)} from within
     * an {@link android.app.Activity}.
     *
     * @see NotificationManager#notify(String, int, Notification)
     */
    public static void notify(Context context, final int notificationId, Notification notification) {
        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same tag as cancel, so the pair matches on id.
        nm.notify(NOTIFICATION_TAG, notificationId, notification);
    }
    
    /**
     * Post the notification {@code notification} with id
     * <code>notificationId</code>. This method also takes in the
     * {@linkplain NotificationManager} to use.
     * <p>
     * Similar to calling
     * {@link NotificationManager#notify(String, int, Notification)} from within
     * an {@link android.app.Activity}.
     *
     * @see NotificationManager#notify(String, int, Notification)
     */
    public static void notify(Context context, final int notificationId, Notification notification, NotificationManager nm) {
        // Reuses a manager from the caller; the context is not used.
        nm.notify(NOTIFICATION_TAG, notificationId, notification);
    }
}
