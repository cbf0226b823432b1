/*
 * Stores three kinds of analytics event rows (issue, app and vertical events) in a Room-managed
 * SQLite database and reads them back. The constructor builds one insertion adapter and one
 * reusable delete statement per table, all tied to the one database handle. Each insert and delete
 * method then runs its statement in its own transaction on the calling thread. Deletes match rows
 * by their exact timestamp string. Reads are deferred: each fetch method returns an RxJava Single
 * whose query runs on subscription and maps every cursor row into a new entity object.
 */
package com.alvavex.svenbenny.mibkit.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DaoAccess_Impl implements DaoAccess {
  /**
   * Database handle used by every adapter, statement and transaction in this class, so all of them
   * share its connection and transaction state.
   */
  public final RoomDatabase __db;

  /**
   * Holds the INSERT SQL and the per-field binding for issue events, and is reused on every
   * insertIssueEvent call.
   */
  public final EntityInsertionAdapter<IssueEvents> __insertionAdapterOfIssueEvents;

  public final EntityInsertionAdapter<AppEvents> __insertionAdapterOfAppEvents;

  public final EntityInsertionAdapter<VerticalEvents> __insertionAdapterOfVerticalEvents;

  /**
   * One DELETE statement per table, reused across calls through acquire and release instead of
   * being prepared anew each time.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteDataFromIssueEvents;

  public final SharedSQLiteStatement __preparedStmtOfDeleteDataFromAppEvents;

  public final SharedSQLiteStatement __preparedStmtOfDeleteDataFromVerticalEvents;

  public DaoAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Each adapter pairs an SQL string from createQuery with a bind method that fills that SQL's
    // placeholders from one entity.
    this.__insertionAdapterOfIssueEvents = new EntityInsertionAdapter<IssueEvents>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound ID of 0 into NULL, so an entity with no ID set is not written with
        // the literal key 0, and the table can assign a key where the column allows it. Any
        // nonzero ID is stored as given. With OR REPLACE, a row that breaks a uniqueness
        // constraint replaces the existing row instead of failing the insert.
        return "INSERT OR REPLACE INTO `issue_events` (`ID`,`price`,`currency`,`occured_at`,`analytics_event_id`,`analytics_type`,`product_id`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IssueEvents value) {
        // Parameter indexes start at 1 and follow the column order in createQuery, so adding or
        // reordering a column means changing both together. ID is bound as a primitive long. Each
        // string field below binds SQL NULL when its getter returns null.
        stmt.bindLong(1, value.getID());
        if (value.getPrice() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPrice());
        }
        if (value.getCurrency() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCurrency());
        }
        if (value.getOccured_at() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOccured_at());
        }
        if (value.getAnalytics_event_id() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAnalytics_event_id());
        }
        if (value.getAnalytics_type() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAnalytics_type());
        }
        if (value.getProduct_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProduct_id());
        }
      }
    };
    this.__insertionAdapterOfAppEvents = new EntityInsertionAdapter<AppEvents>(__db) {
      @Override
      public String createQuery() {
        // This table's timestamp column is spelled occurred_at, while issue_events and
        // vertical_events use occured_at. The entity getter is still getOccured_at, and this
        // table's delete and fetch SQL must keep the occurred_at spelling.
        return "INSERT OR REPLACE INTO `app_events` (`ID`,`url`,`occurred_at`,`analytics_event_id`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppEvents value) {
        stmt.bindLong(1, value.getID());
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getOccured_at() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOccured_at());
        }
        if (value.getAnalytics_event_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAnalytics_event_id());
        }
      }
    };
    this.__insertionAdapterOfVerticalEvents = new EntityInsertionAdapter<VerticalEvents>(__db) {
      @Override
      public String createQuery() {
        // The eight placeholders map one-to-one, in order, to the eight bind calls below. Duration
        // and percentage_read are bound as strings, like every other field except ID.
        return "INSERT OR REPLACE INTO `vertical_events` (`ID`,`url`,`duration`,`percentage_read`,`occured_at`,`analytics_event_id`,`issue_id`,`vertical_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VerticalEvents value) {
        stmt.bindLong(1, value.getID());
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getDuration() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDuration());
        }
        if (value.getPercentage_read() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPercentage_read());
        }
        if (value.getOccured_at() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOccured_at());
        }
        if (value.getAnalytics_event_id() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAnalytics_event_id());
        }
        if (value.getIssue_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIssue_id());
        }
        if (value.getVertical_id() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getVertical_id());
        }
      }
    };
    this.__preparedStmtOfDeleteDataFromIssueEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This is equality on the stored string, so the argument must match the stored text
        // exactly. A value that differs only in formatting, such as "10:00" against "10:00:00",
        // matches nothing.
        final String _query = "DELETE FROM issue_events WHERE occured_at = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDataFromAppEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM app_events WHERE occurred_at = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDataFromVerticalEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vertical_events WHERE occured_at = ?";
        return _query;
      }
    };
  }

  /**
   * Returns the row ID reported by the insert, boxed from the long result.
   */
  @Override
  public Long insertIssueEvent(final IssueEvents issueEvents) {
    // Checks that no suspending transaction is active on this database before a blocking one is
    // opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfIssueEvents.insertAndReturnId(issueEvents);
      // This line is reached only when the insert returns normally. If the insert throws,
      // endTransaction in finally closes the transaction without the success mark and the insert
      // is rolled back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insertAppEvent(final AppEvents appEvents) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAppEvents.insertAndReturnId(appEvents);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insertVerticalEvents(final VerticalEvents verticalEvents) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfVerticalEvents.insertAndReturnId(verticalEvents);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows deleted, which is 0 when nothing matched.
   */
  @Override
  public int deleteDataFromIssueEvents(final String occuredTS) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataFromIssueEvents.acquire();
    int _argIndex = 1;
    // A null timestamp binds SQL NULL, but "occured_at = NULL" is never true in SQL. A null
    // argument therefore deletes nothing and returns 0; it does not remove rows whose timestamp is
    // null.
    if (occuredTS == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, occuredTS);
    }
    // The argument is bound before the transaction begins, and only the execute step runs inside
    // it.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, and also when executeUpdateDelete
      // throws, so it is handed back for the next caller in every case.
      __preparedStmtOfDeleteDataFromIssueEvents.release(_stmt);
    }
  }

  /**
   * Same flow as deleteDataFromIssueEvents, run against app_events and matching on the occurred_at
   * column.
   */
  @Override
  public int deleteDataFromAppEvents(final String occuredTS) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataFromAppEvents.acquire();
    int _argIndex = 1;
    if (occuredTS == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, occuredTS);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDataFromAppEvents.release(_stmt);
    }
  }

  /**
   * Same flow as deleteDataFromIssueEvents, run against vertical_events.
   */
  @Override
  public int deleteDataFromVerticalEvents(final String occuredTS) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataFromVerticalEvents.acquire();
    int _argIndex = 1;
    if (occuredTS == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, occuredTS);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDataFromVerticalEvents.release(_stmt);
    }
  }

  /**
   * Nothing is read when this method returns. The query runs each time the Single is subscribed,
   * on the thread where the subscription runs, and emits the whole table as one list.
   */
  @Override
  public Single<List<IssueEvents>> fetchAllIssueEvents() {
    final String _sql = "SELECT * FROM issue_events ";
    // Takes zero bind arguments because the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<IssueEvents>>() {
      @Override
      public List<IssueEvents> call() throws Exception {
        // No cancellation signal is passed, so a read that has started cannot be cancelled through
        // this call.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once per query, before the loop. If the table lacks one
          // of the named columns, this throws and the Single fails with that error.
          final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
          final int _cursorIndexOfOccuredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occured_at");
          final int _cursorIndexOfAnalyticsEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "analytics_event_id");
          final int _cursorIndexOfAnalyticsType = CursorUtil.getColumnIndexOrThrow(_cursor, "analytics_type");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
          // The list is sized to the row count. An empty table yields an empty list, not null.
          final List<IssueEvents> _result = new ArrayList<IssueEvents>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final IssueEvents _item;
            _item = new IssueEvents();
            final int _tmpID;
            // ID is read as an int, while inserts bind it as a long, so stored IDs are expected to
            // fit in the int range.
            _tmpID = _cursor.getInt(_cursorIndexOfID);
            _item.setID(_tmpID);
            final String _tmpPrice;
            // A string column holding SQL NULL comes back as null and is set on the entity as
            // null.
            _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
            _item.setPrice(_tmpPrice);
            final String _tmpCurrency;
            _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            _item.setCurrency(_tmpCurrency);
            final String _tmpOccured_at;
            _tmpOccured_at = _cursor.getString(_cursorIndexOfOccuredAt);
            _item.setOccured_at(_tmpOccured_at);
            final String _tmpAnalytics_event_id;
            _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
            _item.setAnalytics_event_id(_tmpAnalytics_event_id);
            final String _tmpAnalytics_type;
            _tmpAnalytics_type = _cursor.getString(_cursorIndexOfAnalyticsType);
            _item.setAnalytics_type(_tmpAnalytics_type);
            final String _tmpProduct_id;
            _tmpProduct_id = _cursor.getString(_cursorIndexOfProductId);
            _item.setProduct_id(_tmpProduct_id);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is released even if mapping a row throws.
          _cursor.close();
        }
      }

      // The query object is released only when this Callable is finalized, not at the end of call.
      // This lets repeated subscriptions to the same Single run it again.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<AppEvents>> fetchAllAppEvents() {
    final String _sql = "SELECT * FROM app_events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<AppEvents>>() {
      @Override
      public List<AppEvents> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          // Looks up occurred_at, the spelling this table uses in its insert and delete SQL.
          final int _cursorIndexOfOccuredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occurred_at");
          final int _cursorIndexOfAnalyticsEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "analytics_event_id");
          final List<AppEvents> _result = new ArrayList<AppEvents>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AppEvents _item;
            _item = new AppEvents();
            final int _tmpID;
            _tmpID = _cursor.getInt(_cursorIndexOfID);
            _item.setID(_tmpID);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpOccured_at;
            _tmpOccured_at = _cursor.getString(_cursorIndexOfOccuredAt);
            _item.setOccured_at(_tmpOccured_at);
            final String _tmpAnalytics_event_id;
            _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
            _item.setAnalytics_event_id(_tmpAnalytics_event_id);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Same deferred read as fetchAllIssueEvents, mapping eight columns into each VerticalEvents.
   */
  @Override
  public Single<List<VerticalEvents>> fetchAllVerticalEvents() {
    final String _sql = "SELECT * FROM vertical_events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<VerticalEvents>>() {
      @Override
      public List<VerticalEvents> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfPercentageRead = CursorUtil.getColumnIndexOrThrow(_cursor, "percentage_read");
          final int _cursorIndexOfOccuredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occured_at");
          final int _cursorIndexOfAnalyticsEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "analytics_event_id");
          final int _cursorIndexOfIssueId = CursorUtil.getColumnIndexOrThrow(_cursor, "issue_id");
          final int _cursorIndexOfVerticalId = CursorUtil.getColumnIndexOrThrow(_cursor, "vertical_id");
          // With no rows, the loop below never runs and the returned list is empty.
          final List<VerticalEvents> _result = new ArrayList<VerticalEvents>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VerticalEvents _item;
            _item = new VerticalEvents();
            final int _tmpID;
            _tmpID = _cursor.getInt(_cursorIndexOfID);
            _item.setID(_tmpID);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpDuration;
            _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final String _tmpPercentage_read;
            _tmpPercentage_read = _cursor.getString(_cursorIndexOfPercentageRead);
            _item.setPercentage_read(_tmpPercentage_read);
            final String _tmpOccured_at;
            _tmpOccured_at = _cursor.getString(_cursorIndexOfOccuredAt);
            _item.setOccured_at(_tmpOccured_at);
            final String _tmpAnalytics_event_id;
            _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
            _item.setAnalytics_event_id(_tmpAnalytics_event_id);
            final String _tmpIssue_id;
            _tmpIssue_id = _cursor.getString(_cursorIndexOfIssueId);
            _item.setIssue_id(_tmpIssue_id);
            final String _tmpVertical_id;
            _tmpVertical_id = _cursor.getString(_cursorIndexOfVerticalId);
            _item.setVertical_id(_tmpVertical_id);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }
}
