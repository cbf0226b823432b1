/*
 * Keeps a local favorites table of issues and verticals and serves it to clients over a Messenger,
 * with a static handle for callers in the same process. Incoming messages go through
 * IncomingMessageHandler to add, remove, check or mark-available methods, which run database work
 * on a worker thread and return to the main thread to report. Clients must register with
 * MSG_ADD_CLIENT to get replies, because every result is broadcast to all registered Messengers
 * rather than to the sender. The database helper exists only between onCreate and onDestroy, and
 * each query method returns false or does nothing without it.
 */
package com.alvavex.designd.favorites.service

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader
import com.alvavex.designd.favorites.util.FavoritesDatabaseHelper

import java.io.File
import java.lang.ref.WeakReference

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FavoritesService : Service() {

    /**
     * Wraps the handler below; onBind hands out its binder, so every bound client talks to the
     * same handler and client list.
     */
    internal val mMessenger: Messenger
    private var mDbHelper: FavoritesDatabaseHelper? = null
    /**
     * Reply targets that registered with MSG_ADD_CLIENT. It is changed only from the handler and
     * from main-thread callbacks, so one thread mutates it.
     */
    internal var mClients = ArrayList<Messenger>()

    /**
     * Runs one favorite check off the main thread and broadcasts the answer; set issueID and
     * verticalID before execute().
     */
    inner class CheckFavoriteTask : AsyncTask<Void, Void, Boolean>() {
        var issueID: String? = null
        var verticalID: String? = null

        // A non-null verticalID selects the vertical check (type 2); otherwise the issue check,
        // which matches the download-path form of the ID.
        override fun doInBackground(vararg params: Void): Boolean? {
            val verticalID = this.verticalID
            if (verticalID != null) {
                return isVerticalFavorite(issueID, verticalID)
            }
            return isIssueFavorite(issueID)
        }

        override fun onPostExecute(result: Boolean?) {
            // Iterates over a copy so that removing a dead client inside the loop does not break
            // the iteration.
            for (messenger in ArrayList(mClients)) {
                val msg = Message.obtain(null, MSG_CHECK_FAVORITE)
                val bundle = Bundle()
                // IDs go into the reply only when the check is true, so an empty bundle tells
                // clients the item is not a favorite.
                if (verticalID != null) {
                    if (result!!) {
                        bundle.putString(VERTICAL_ID_KEY, verticalID)
                    }
                }
                if (result!!) {
                    bundle.putString(ISSUE_ID_KEY, issueID)
                }
                msg.data = bundle
                try {
                    messenger.send(msg)
                } catch (e: RemoteException) {
                    // A RemoteException means the client's process is gone, so it is dropped and
                    // never retried.
                    mClients.remove(messenger)
                }
            }
        }
    }

    init {
        mMessenger = Messenger(IncomingMessageHandler(this))
    }

    override fun onCreate() {
        mDbHelper = FavoritesDatabaseHelper(applicationContext)
        // Exposes the live instance through the companion; onDestroy clears it again.
        service = this
    }

    override fun onDestroy() {
        // Work still running after this finds no helper and stops without touching the database.
        mDbHelper!!.close()
        mDbHelper = null
        service = null
    }

    override fun onBind(intent: Intent): IBinder? {
        return mMessenger.binder
    }

    /**
     * defer postpones the query until subscription, so it runs on whatever scheduler the caller
     * subscribes on, not at call time.
     */
    fun isIssueFavoriteRx(issueID: String): Observable<Boolean> {
        return Observable.defer { Observable.just(isIssueFavorite(issueID)) }
    }

    fun isIssueFavorite(issueID: String?): Boolean {
        val ID = "select 1 from " + FavoritesDatabaseHelper.TABLE_BOOKMARKS + " where " +
                FavoritesDatabaseHelper.COLUMN_TYPE + " = ? and " +
                FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?"
        // Issue favorites are stored under the issue's local download path
        val id = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path +
                File.separator + "my_issues" + File.separator + issueID
        // The type is passed as the string "1" because rawQuery only binds string arguments; issue
        // favorites use type 1.
        val arg = arrayOf(1.toString(), id)
        val db = mDbHelper?.readableDatabase ?: return false
        val c = db.rawQuery(ID, arg)
        val result = c.moveToFirst()
        c.close()
        return result
    }

    /**
     * Same query as isIssueFavorite but with the raw ID rather than the path form; a null ID or
     * missing helper gives false.
     */
    private fun hasIssueFavoriteRow(issueID: String?): Boolean {
        val db = mDbHelper?.readableDatabase ?: return false
        val c = db.rawQuery("select 1 from " + FavoritesDatabaseHelper.TABLE_BOOKMARKS + " where " +
                FavoritesDatabaseHelper.COLUMN_TYPE + " = ? and " + FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?",
                arrayOf(1.toString(), issueID ?: return false))
        val result = c.moveToFirst()
        c.close()
        return result
    }

    fun isVerticalFavoriteRx(issueID: String, verticalID: String): Observable<Boolean> {
        return Observable.defer { Observable.just(isVerticalFavorite(issueID, verticalID)) }
    }

    fun isVerticalFavorite(issueID: String?, verticalID: String?): Boolean {
        val ID = "select 1 from " + FavoritesDatabaseHelper.TABLE_BOOKMARKS + " where " +
                FavoritesDatabaseHelper.COLUMN_TYPE + " = ? and " +
                FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ? and " +
                FavoritesDatabaseHelper.COLUMN_VERTICAL_ID + " = ?"
        // Vertical favorites use type "2" and match on both issue and vertical, so one issue can
        // hold many vertical favorites.
        val arg = arrayOf(2.toString(), issueID, verticalID)
        val db = mDbHelper?.readableDatabase ?: return false
        val c = db.rawQuery(ID, arg)
        val result: Boolean
        if (c.isClosed) {
            result = false
        } else
            result = c.moveToFirst()
        c.close()
        return result
    }

    /**
     * AsyncTask.execute must be called on the main thread, which holds here because the handler
     * runs on the main looper.
     */
    internal fun checkFavorite(data: Bundle) {
        val checkFavoriteTask = CheckFavoriteTask()
        checkFavoriteTask.issueID = data.getString(ISSUE_ID_KEY)
        checkFavoriteTask.verticalID = data.getString(VERTICAL_ID_KEY)
        checkFavoriteTask.execute()
    }

    internal fun addFavorite(data: Bundle) {
        val worker = Observable.create(Observable.OnSubscribe<Long> { subscriber ->
            val type = data.getInt(FAVORITE_TYPE_KEY)
            val issueID = data.getString(ISSUE_ID_KEY)
            val verticalID = data.getString(VERTICAL_ID_KEY)
            // For type 1, a row under either the path form or the raw ID counts as present; a
            // duplicate emits -1 so nothing is inserted or broadcast.
            if (type == 1 && (isIssueFavorite(issueID) || hasIssueFavoriteRow(issueID))) {
                subscriber.onNext(-1L)
                subscriber.onCompleted()
                return@OnSubscribe
            } else if (type == 2 && isVerticalFavorite(issueID, verticalID)) {
                subscriber.onNext(-1L)
                subscriber.onCompleted()
                return@OnSubscribe
            }
            val contentValues = ContentValues()
            // Stored as a string to match the string arguments the lookup queries bind.
            contentValues.put(FavoritesDatabaseHelper.COLUMN_TYPE, type.toString())
            contentValues.put(FavoritesDatabaseHelper.COLUMN_ISSUE_ID, issueID)
            contentValues.put(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE, data.getBoolean(IS_LOCAL_KEY))
            contentValues.put(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID, verticalID)
            contentValues.put(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME, data.getString(FAVORITE_NAME_KEY))
            contentValues.put(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM, data.getInt(VERTICAL_NUM_KEY))
            contentValues.put(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE, data.getString(ISSUE_TYPE))

            val db = mDbHelper?.writableDatabase
            // insert returns -1 on failure and a missing helper also yields -1, so both end up the
            // same as a duplicate.
            val row = db?.insert(FavoritesDatabaseHelper.TABLE_BOOKMARKS, null, contentValues) ?: -1

            subscriber.onNext(row)
            subscriber.onCompleted()
        })

        // Only non-negative row IDs reach clients. For example, a new type 1 favorite "42" that
        // gets row 7 passes the filter and every client receives MSG_ADD_FAVORITE.
        worker.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { t -> t >= 0 }
                .subscribe { t ->
                    for (messenger in ArrayList(mClients)) {
                        val msg = Message.obtain(null, MSG_ADD_FAVORITE)
                        val bundle = Bundle()
                        bundle.putString(ISSUE_ID_KEY, data.getString(ISSUE_ID_KEY))
                        bundle.putString(VERTICAL_ID_KEY, data.getString(VERTICAL_ID_KEY))
                        msg.data = bundle
                        try {
                            messenger.send(msg)
                        } catch (e: RemoteException) {
                            mClients.remove(messenger)
                        }

                    }
                }
    }

    internal fun removeFavorite(data: Bundle) {
        val worker = Observable.create(Observable.OnSubscribe<Int> { subscriber ->
            val db = mDbHelper?.writableDatabase
            if (db == null) {
                subscriber.onCompleted()
                return@OnSubscribe
            }
            val issueId: String?
            val verticalId: String?
            issueId = data.getString(ISSUE_ID_KEY)
            verticalId = data.getString(VERTICAL_ID_KEY)
            var items: Int
            // With a vertical ID only that pair is deleted; without one, every row for the issue
            // goes, vertical favorites included, whatever their type.
            if (verticalId != null) {
                val where = FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ? and " +
                        FavoritesDatabaseHelper.COLUMN_VERTICAL_ID + " = ?"
                val args = arrayOf(issueId, verticalId)
                items = db.delete(FavoritesDatabaseHelper.TABLE_BOOKMARKS, where, args)
            } else {
                val where = FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?"
                val args = arrayOf(issueId)
                items = db.delete(FavoritesDatabaseHelper.TABLE_BOOKMARKS, where, args)
            }

            subscriber.onNext(items)
            subscriber.onCompleted()
        })

        worker.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { t -> t > 0 }
                .subscribe { t ->
                    for (messenger in ArrayList(mClients)) {
                        val msg = Message.obtain(null, MSG_REMOVE_FAVORITE)
                        val bundle = Bundle()
                        bundle.putString(ISSUE_ID_KEY, data.getString(ISSUE_ID_KEY))
                        bundle.putString(VERTICAL_ID_KEY, data.getString(VERTICAL_ID_KEY))
                        msg.data = data
                        try {
                            messenger.send(msg)
                        } catch (e: RemoteException) {
                            mClients.remove(messenger)
                        }

                    }
                }
    }

    /**
     * Marks every row of the issue as available or not on a plain thread; no client is told of the
     * change.
     */
    internal fun setAvailable(data: Bundle) {
        val issueId = data.getString(ISSUE_ID_KEY)
        val avaliable = data.getBoolean(IS_AVAILABLE_KEY)
        object : Thread() {
            public override fun run() {
                val db = mDbHelper?.writableDatabase ?: return
                val where = FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?"
                val args = arrayOf(issueId)

                val values = ContentValues()
                values.put(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE, avaliable)

                db.update(FavoritesDatabaseHelper.TABLE_BOOKMARKS, values, where, args)
            }
        }.start()
    }

    fun createAllSQLiteCursorLoader(): SQLiteCursorLoader {
        return SQLiteCursorLoader(this.applicationContext,
                mDbHelper,
                FavoritesDatabaseHelper.SQL_ALL_ITEMS,
                null)
    }

    /**
     * Arguments bind in order to the placeholders of SQL_VERTICAL_FAVORITES: type "2", then the
     * issue ID.
     */
    fun createVerticalSQLiteCursorLoader(issueID: String): SQLiteCursorLoader {
        return SQLiteCursorLoader(this.applicationContext,
                mDbHelper,
                FavoritesDatabaseHelper.SQL_VERTICAL_FAVORITES,
                arrayOf(2.toString(), issueID))
    }

    /**
     * Handler() with no arguments uses the looper of the constructing thread, so replies and list
     * changes happen on the service's main thread.
     */
    internal class IncomingMessageHandler constructor(service: FavoritesService) : Handler() {
        var service: WeakReference<FavoritesService>

        init {
            this.service = WeakReference(service)
        }

        override fun handleMessage(msg: Message) {
            // The weak reference keeps a held Messenger from pinning the service; once it is
            // collected, incoming messages are silently dropped.
            val service = this.service.get() ?: return
            val what = msg.what
            if (what == MSG_ADD_CLIENT) {
                service.mClients.add(msg.replyTo)
            } else if (what == MSG_REMOVE_CLIENT) {
                service.mClients.remove(msg.replyTo)
            } else if (what == MSG_ADD_FAVORITE) {
                service.addFavorite(msg.data)
            } else if (what == MSG_REMOVE_FAVORITE) {
                service.removeFavorite(msg.data)
            } else if (what == MSG_CHECK_FAVORITE) {
                service.checkFavorite(msg.data)
            } else if (what == MSG_SET_AVAILABLE) {
                service.setAvailable(msg.data)
            } else {
                super.handleMessage(msg)
            }
        }
    }

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is running.
         */
        var service: FavoritesService? = null
            private set

        /**
         * Values for Message.what that clients send, and the same codes tag the broadcast replies
         * for add, remove and check.
         */
        val MSG_ADD_CLIENT = 1
        val MSG_REMOVE_CLIENT = 2
        val MSG_ADD_FAVORITE = 3
        val MSG_REMOVE_FAVORITE = 4
        val MSG_CHECK_FAVORITE = 5
        val MSG_SET_AVAILABLE = 6
        val ISSUE_ID_KEY = "issueID"
        val VERTICAL_ID_KEY = "verticalID"
        val FAVORITE_NAME_KEY = "favoriteName"
        val VERTICAL_NUM_KEY = "verticalNumber"
        val FAVORITE_TYPE_KEY = "favoriteType"
        val IS_LOCAL_KEY = "isLocal"
        val IS_AVAILABLE_KEY = "isAvailable"
        val ISSUE_TYPE = "issueType"
    }
}
