/*
 * Builds the SQLite open helper for the analytics database. On a new file it creates the three
 * event tables and Room's master table. On each open it checks that the existing tables still have
 * the expected columns, and it runs the registered callbacks at create, open and destructive
 * migration. The DAO is created lazily from this database. Schema creation, validation and the
 * invalidation tracker all name the same three tables, so a change to a table or column has to be
 * made in all three places, together with the identity hash.
 */
package com.alvavex.svenbenny.mibkit.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess;
import com.alvavex.svenbenny.mibkit.db.dao.DaoAccess_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The implementation of AppDatabase that Room's annotation processor would generate (the build
 * runs no processor): creates and checks the three event tables and hands out DaoAccess_Impl.
 * Room.databaseBuilder finds this class by its name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {

    /** Changes whenever the schema below changes, so an old database file is recognised. */
    public static final String IDENTITY_HASH = "6c1f0d5e2b7a4e38a9d3c4f1b2e7a901";

    private volatile DaoAccess _daoAccess;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate version 1 has to match the version in the @Database annotation, and the same
        // hash is passed as both expected identity hashes.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column names differ between tables: app_events uses occurred_at and the other
                // two use occured_at. DaoAccess queries spell each one to match its table.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `app_events` (`analytics_event_id` TEXT, `occurred_at` TEXT, `url` TEXT, `ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `issue_events` (`analytics_type` TEXT, `analytics_event_id` TEXT, `product_id` TEXT, `price` TEXT, `currency` TEXT, `occured_at` TEXT, `ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `vertical_events` (`duration` TEXT, `percentage_read` TEXT, `analytics_event_id` TEXT, `vertical_id` TEXT, `url` TEXT, `issue_id` TEXT, `occured_at` TEXT, `ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the identity hash that later opens compare against, to detect a file
                // whose schema no longer matches this code.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `app_events`");
                _db.execSQL("DROP TABLE IF EXISTS `issue_events`");
                _db.execSQL("DROP TABLE IF EXISTS `vertical_events`");
                // Runs after the old tables are dropped, so registered callbacks learn that their
                // data was discarded.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the open database and starts the invalidation tracker before any user
                // callback runs, so callbacks already see a working database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Checks the tables in order and returns at the first mismatch, whose message
                // names that table with its expected and found layouts.
                RoomOpenHelper.ValidationResult result = validate(_db, "app_events",
                        new String[]{"analytics_event_id", "occurred_at", "url"});
                if (!result.isValid) {
                    return result;
                }
                result = validate(_db, "issue_events",
                        new String[]{"analytics_type", "analytics_event_id", "product_id", "price", "currency", "occured_at"});
                if (!result.isValid) {
                    return result;
                }
                return validate(_db, "vertical_events",
                        new String[]{"duration", "percentage_read", "analytics_event_id", "vertical_id", "url", "issue_id", "occured_at"});
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    /**
     * Compares the table in the file with the entity: the given TEXT columns plus the
     * autogenerated integer ID key.
     */
    private static RoomOpenHelper.ValidationResult validate(SupportSQLiteDatabase _db, String table, String[] textColumns) {
        // In the expected layout every listed column is nullable TEXT outside the key, and ID is a
        // not-null INTEGER at key position 1, with no foreign keys or indices. For app_events that
        // gives 3 TEXT columns plus ID, 4 entries.
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(textColumns.length + 1);
        for (String column : textColumns) {
            _columns.put(column, new TableInfo.Column(column, "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        }
        _columns.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices = new HashSet<TableInfo.Index>(0);
        final TableInfo _info = new TableInfo(table, _columns, _foreignKeys, _indices);
        final TableInfo _existing = TableInfo.read(_db, table);
        // TableInfo equality covers columns, foreign keys and indices, so an extra index or a
        // changed column type in the file also fails.
        if (!_info.equals(_existing)) {
            return new RoomOpenHelper.ValidationResult(false, table + "(" + AppDatabase.class.getName() + ").\n"
                    + " Expected:\n" + _info + "\n"
                    + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only these tables are watched for changes; a new table has to be added here as well.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_events", "issue_events", "vertical_events");
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `app_events`");
            _db.execSQL("DELETE FROM `issue_events`");
            _db.execSQL("DELETE FROM `vertical_events`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Once the transaction ends, a full WAL checkpoint writes the deletions into the main
            // file. VACUUM then shrinks the file, but SQLite forbids VACUUM inside a transaction,
            // so it is skipped while an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public DaoAccess userDao() {
        // Fast path without locking; because the field is volatile, a DAO published by another
        // thread is visible here.
        if (_daoAccess != null) {
            return _daoAccess;
        }
        synchronized (this) {
            // Checked again under the lock, so two racing threads still create only one
            // DaoAccess_Impl.
            if (_daoAccess == null) {
                _daoAccess = new DaoAccess_Impl(this);
            }
            return _daoAccess;
        }
    }
}
