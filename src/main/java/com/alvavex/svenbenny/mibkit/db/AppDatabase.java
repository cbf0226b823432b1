/*
 * Builds a single Room database lazily, using double-checked locking on the class. Callers can
 * close and discard it, and the next request then builds a fresh one.
 */
package com.alvavex.svenbenny.mibkit.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

/**
 * Room database of the analytics events that wait to be pushed to the backend. One instance per
 * process; its queries must run off the main thread.
 */
@Database(entities = {AppEvents.class, IssueEvents.class, VerticalEvents.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public static final String DATABASE_NAME = "analytics_events";

    // Volatile, so the unlocked first check sees only a fully built instance.
    private static volatile AppDatabase sInstance;

    public abstract DaoAccess userDao();

    public static AppDatabase getAppDataBase(Context context) {
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                if (sInstance == null) {
                    // Uses the application context, so the singleton never holds on to an
                    // activity.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .build();
                }
            }
        }
        return sInstance;
    }

    /** Closes the database; the next getAppDataBase opens it again. */
    public static void destroyInstance() {
        // Takes the same lock as creation, so closing cannot interleave with a build; with no
        // instance it does nothing.
        synchronized (AppDatabase.class) {
            if (sInstance != null) {
                sInstance.close();
                sInstance = null;
            }
        }
    }
}
