/*
 * Opens the bookmarks SQLite database and defines the one table that holds both favorites and
 * bookmarks, one row per saved vertical with its issue, name, number and availability.
 * FavoritesAdapter reads rows using the column names and two SELECT strings from the companion. On
 * any version change the table is dropped and rebuilt, so saved rows do not survive an upgrade.
 */
package com.alvavex.svenbenny.applib.favorites

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Helper class for the bookmarks database.
 */
class FavoritesDatabaseHelper
/**
 * Creates a new bookmarks database helper object.
 * @param context
 * The context the helper object is create from.
 */
(context: Context) : SQLiteOpenHelper(context, FavoritesDatabaseHelper.Companion.DB_NAME, null, FavoritesDatabaseHelper.Companion.DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        // The statement is built from the companion names, so renaming a column constant changes
        // the schema. Apart from the key, only type and issue_id are not null. issue_available is
        // declared byte; FavoritesAdapter reads it as an integer and treats the issue as available
        // only when the value is 1.
        val builder = StringBuilder("create table ").append(TABLE_BOOKMARKS)
        builder.append("(").append(FavoritesDatabaseHelper.Companion.COLUMN_ID).append(" integer primary key autoincrement,")
        builder.append(FavoritesDatabaseHelper.Companion.COLUMN_TYPE).append(" text not null,")
        builder.append(FavoritesDatabaseHelper.Companion.COLUMN_ISSUE_ID).append(" text not null,")
        builder.append(FavoritesDatabaseHelper.Companion.COLUMN_ISSUE_AVAILABLE).append(" byte,")
        builder.append(FavoritesDatabaseHelper.Companion.COLUMN_VERTICAL_ID).append(" text,")
        builder.append(FavoritesDatabaseHelper.Companion.COLUMN_BOOKMARK_NAME).append(" text,")
        builder.append(FavoritesDatabaseHelper.Companion.COLUMN_ISSUE_TYPE).append(" text,")
        builder.append(FavoritesDatabaseHelper.Companion.COLUMN_READ_MIB_BACKWARDS).append(" byte,")
        builder.append(FavoritesDatabaseHelper.Companion.COLUMN_VERTICAL_NUM).append(" integer,")
        builder.append(FavoritesDatabaseHelper.Companion.COLUMN_ROLE).append(" text")
        builder.append(");")
        db.execSQL(builder.toString())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Discards every stored row, whatever the old and new versions are, then recreates an
        // empty table.
        db.execSQL("drop table if exists " + TABLE_BOOKMARKS)
        onCreate(db)
    }

    companion object {
        /** Name and version of the database. */
        val DB_NAME = "BookmarksDB"
        private val DB_VERSION = 2

        /** Table name and columns.  */
        val TABLE_BOOKMARKS = "bookmarks"
        /**
         * Cursor-based adapters such as FavoritesAdapter need a column named _id in their cursor.
         */
        val COLUMN_ID = "_id"
        /**
         * Mask saying that type of the item is 'Favorites' table.
         */
        val FAVORITES_MASK = 1
        /**
         * Mask saying that type of the item is 'Bookmarks' table.
         */
        val BOOKMARKS_MASK = 2
        /**
         * Stored as text; FavoritesAdapter parses it as an integer and compares it with
         * FAVORITES_MASK.
         */
        val COLUMN_TYPE = "type"
        val COLUMN_ISSUE_ID = "issue_id"
        val COLUMN_VERTICAL_ID = "vertical_id"
        val COLUMN_ISSUE_AVAILABLE = "issue_available"
        val COLUMN_BOOKMARK_NAME = "bookmark_name"
        val COLUMN_VERTICAL_NUM = "vertical_num"
        val COLUMN_ISSUE_TYPE = "issue_type"
        val COLUMN_READ_MIB_BACKWARDS = "read_mib_backwards"
        val COLUMN_ROLE = "role"
        /**
         * Lists all rows grouped by issue id, then ordered by vertical number within each issue.
         */
        val SQL_ALL_ITEMS = StringBuilder("select * from ").append(TABLE_BOOKMARKS).append(" order by ").append(COLUMN_ISSUE_ID).append(", ").append(COLUMN_VERTICAL_NUM).toString()
        /**
         * Takes two bind arguments in order, the type and then the issue id, and returns that
         * issue's rows of that type sorted by vertical number.
         */
        val SQL_VERTICAL_FAVORITES = StringBuilder("select * from ").append(TABLE_BOOKMARKS).append(" where ").append(COLUMN_TYPE).append(" = ? and ").append(COLUMN_ISSUE_ID).append("= ? order by ").append(COLUMN_VERTICAL_NUM).toString()
    }
}
