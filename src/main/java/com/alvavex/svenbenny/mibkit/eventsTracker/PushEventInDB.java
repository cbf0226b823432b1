/*
 * Each insertInDB overload fetches the shared AppDatabase on the calling thread and submits the
 * insert to a single-thread executor. Inserts therefore never run on the caller's thread, and they
 * run one at a time in the order they were submitted. The returned Future lets a caller wait for
 * the write; a failed insert is logged rather than failing that Future.
 */
package com.alvavex.svenbenny.mibkit.eventsTracker;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.db.AppDatabase;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stores analytics events in the Room database, off the main thread, one insert after another,
 * for AnalyticsDataPushService to push later.
 */
public class PushEventInDB {

    public static final String LOG_TAG = "PushEventInDB";

    /**
     * Created on the first call to getInstance, which is synchronized so that two threads cannot
     * build two executors.
     */
    private static PushEventInDB sInstance;

    public final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized PushEventInDB getInstance() {
        if (sInstance == null) {
            sInstance = new PushEventInDB();
        }
        return sInstance;
    }

    public Future<?> insertInDB(Context context, final AppEvents appEvents) {
        // Only looks up the instance here; the insert itself, which opens the database if needed,
        // runs on the executor.
        final AppDatabase db = AppDatabase.getAppDataBase(context);
        return mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    db.userDao().insertAppEvent(appEvents);
                } catch (RuntimeException e) {
                    LogUtils.e(LOG_TAG, "Unable to store app event", e);
                }
            }
        });
    }

    public Future<?> insertInDB(Context context, final IssueEvents issueEvents) {
        final AppDatabase db = AppDatabase.getAppDataBase(context);
        return mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    db.userDao().insertIssueEvent(issueEvents);
                } catch (RuntimeException e) {
                    LogUtils.e(LOG_TAG, "Unable to store issue event", e);
                }
            }
        });
    }

    public Future<?> insertInDB(Context context, final VerticalEvents verticalEvents) {
        final AppDatabase db = AppDatabase.getAppDataBase(context);
        return mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    db.userDao().insertVerticalEvents(verticalEvents);
                } catch (RuntimeException e) {
                    LogUtils.e(LOG_TAG, "Unable to store vertical event", e);
                }
            }
        });
    }
}
