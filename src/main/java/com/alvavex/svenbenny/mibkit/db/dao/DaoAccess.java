/*
 * Room DAO for the three event tables. Each insert returns the new row id, and each delete returns
 * how many rows it removed. Each fetch returns an RxJava Single that runs its query when
 * subscribed.
 */
package com.alvavex.svenbenny.mibkit.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import io.reactivex.Single;

import java.util.List;

/**
 * Analytics events waiting to be pushed: insert one event, read a whole table, delete the events
 * of one timestamp once pushed. Implemented by DaoAccess_Impl.
 */
@Dao
public interface DaoAccess {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insertIssueEvent(IssueEvents issueEvents);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insertAppEvent(AppEvents appEvents);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insertVerticalEvents(VerticalEvents verticalEvents);

    /**
     * Matches the timestamp text exactly and removes every row carrying that string; the count
     * returned is 0 when nothing matches.
     */
    @Query("DELETE FROM issue_events WHERE occured_at = :occuredTS")
    int deleteDataFromIssueEvents(String occuredTS);

    /**
     * In this table the column is spelled occurred_at, unlike in the other two tables.
     */
    @Query("DELETE FROM app_events WHERE occurred_at = :occuredTS")
    int deleteDataFromAppEvents(String occuredTS);

    @Query("DELETE FROM vertical_events WHERE occured_at = :occuredTS")
    int deleteDataFromVerticalEvents(String occuredTS);

    @Query("SELECT * FROM issue_events ")
    Single<List<IssueEvents>> fetchAllIssueEvents();

    @Query("SELECT * FROM app_events")
    Single<List<AppEvents>> fetchAllAppEvents();

    @Query("SELECT * FROM vertical_events")
    Single<List<VerticalEvents>> fetchAllVerticalEvents();
}
