package com.alvavex.designd.favorites.util

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// Helper class with all sql queries to be used to perform desired actions
class FavoritesDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    companion object {
        val DB_NAME = "BookmarksDB"
        /**
         * Raising this runs onUpgrade, which drops the table, so every stored bookmark is lost.
         */
        val DB_VERSION = 1
        val TABLE_BOOKMARKS = "bookmarks"
        val COLUMN_ID = "_id"
        val COLUMN_ISSUE_ID = "issue_id"
        val COLUMN_VERTICAL_ID = "vertical_id"
        val COLUMN_VERTICAL_NUM = "vertical_num"
        val COLUMN_BOOKMARK_NAME = "bookmark_name"
        val COLUMN_ISSUE_AVAILABLE = "issue_available"
        val COLUMN_TYPE = "type"
        val COLUMN_ISSUE_TYPE = "issue_type"
        /**
         * Bit flags for the type column: bit 1 marks a bookmark, bit 0 a favorite, so an item that
         * is both would be 0b11 (3).
         */
        val BOOKMARKS_MASK = 0b10
        val FAVORITES_MASK = 0b01
        /**
         * Orders every row by issue, then by vertical number within an issue, so rows of one issue
         * come out together.
         */
        val SQL_ALL_ITEMS = StringBuilder("select * from ").append(TABLE_BOOKMARKS).append(" order by ").append(COLUMN_ISSUE_ID).append(", ").append(COLUMN_VERTICAL_NUM).toString()
        /**
         * Takes two bind arguments in order: the type value first, then the issue id; results are
         * sorted by vertical number.
         */
        val SQL_VERTICAL_FAVORITES = StringBuilder("select * from ").append(TABLE_BOOKMARKS).append(" where ${COLUMN_TYPE} = ? and ").append(COLUMN_ISSUE_ID).append("= ?").append(" order by ").append(COLUMN_VERTICAL_NUM).toString()
    }

    /**
     * Called when the database is created.
     *
     * @param db the SQLite database instance in which the bookmarks table is created.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val sb = StringBuilder("create table ").append(TABLE_BOOKMARKS)
        sb.append("(")
        // _id autoincrements, so ids of deleted rows are not reused.
        sb.append(COLUMN_ID).append(" integer primary key autoincrement,")
        sb.append(COLUMN_TYPE).append(" text not null,")
        sb.append(COLUMN_ISSUE_ID).append(" text not null,")
        // Column type "byte" is not a SQLite type name; SQLite gives it numeric affinity.
        sb.append(COLUMN_ISSUE_AVAILABLE).append(" byte,")
        sb.append(COLUMN_VERTICAL_ID).append(" text,")
        sb.append(COLUMN_BOOKMARK_NAME).append(" text,")
        sb.append(COLUMN_ISSUE_TYPE).append(" text,")
        sb.append(COLUMN_VERTICAL_NUM).append(" integer")
        sb.append(");")
        db.execSQL(sb.toString())
    }

    /**
     * Called when the database must be upgraded; drops the table and creates it again.
     *
     * @param db the SQLite database instance that should be upgraded.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drops before recreating so onCreate's "create table" does not fail on an existing table;
        // all rows are discarded whatever the versions.
        db.execSQL("drop table if exists $TABLE_BOOKMARKS")
        onCreate(db)
    }
}
