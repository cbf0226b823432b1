/*
 * Bound Android service that keeps favorites in a SQLite table and answers requests that clients
 * send as Messenger messages. IncomingMessageHandler dispatches each message code to the add,
 * remove, check or availability method. Add and remove do their database work on the RxJava io
 * scheduler, check uses an AsyncTask, and availability uses a plain thread. Add, remove and check
 * then send their result to every Messenger in mClients, so a client must register with
 * MSG_ADD_CLIENT and a replyTo before it hears anything. onCreate opens the database helper and
 * publishes the instance through the companion's service field, and onDestroy closes the helper
 * and clears both.
 */
package com.alvavex.svenbenny.applib.services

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
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper

import java.io.File
import java.lang.ref.WeakReference

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// Favorite types stored in COLUMN_TYPE: 1 = issue favorite, 2 = vertical favorite.
class FavoritesService : Service() {

    /**
     * Null before onCreate and after onDestroy. The query and write paths check for null and
     * return false or do nothing, while the loader factories pass the value through unchanged.
     */
    private var mDbHelper: FavoritesDatabaseHelper? = null

    /**
     * Reply targets. Entries are added and removed only through the handler, and any client whose
     * send throws RemoteException during a broadcast is dropped.
     */
    internal var mClients = ArrayList<Messenger>() // Keeps track of all current registered clients.

    /**
     * Its binder is what onBind hands out, so every incoming client message lands in
     * IncomingMessageHandler.
     */
    internal val mMessenger = Messenger(IncomingMessageHandler(this)) // Target we publish for clients to send messages to IncomingMessageHandler.

    override fun onBind(intent: Intent): IBinder? {
        return mMessenger.binder
    }

    override fun onCreate() {
        mDbHelper = FavoritesDatabaseHelper(applicationContext)
        // Makes the running instance reachable through the companion's getService.
        service = this
    }

    override fun onDestroy() {
        // Throws if onCreate never ran, because the helper would still be null.
        mDbHelper!!.close()
        mDbHelper = null
        service = null
    }

    fun createAllSQLiteCursorLoader(): SQLiteCursorLoader {
        return SQLiteCursorLoader(applicationContext, mDbHelper,
                FavoritesDatabaseHelper.SQL_ALL_ITEMS, null)
    }

    /**
     * The bind arguments are type 2 followed by issueID, so their order must match the
     * placeholders in SQL_VERTICAL_FAVORITES.
     */
    fun createVerticalSQLiteCursorLoader(issueID: String): SQLiteCursorLoader {
        return SQLiteCursorLoader(applicationContext, mDbHelper, FavoritesDatabaseHelper.SQL_VERTICAL_FAVORITES,
                arrayOf(2.toString(), issueID))
    }

    /**
     * Issue favorites are matched by the issue's download directory path rather than by the bare
     * ID. For example, issueID "42" is looked up as the app's external downloads directory plus
     * "/my_issues/42", with type bound as "1".
     */
    fun isIssueFavorite(issueID: String?): Boolean {
        val selection = (StringBuilder("select 1 from ")
                .append(FavoritesDatabaseHelper.TABLE_BOOKMARKS)
                .append(" where ")
                .append(FavoritesDatabaseHelper.COLUMN_TYPE)
                .append(" = ? and ")
                .append(FavoritesDatabaseHelper.COLUMN_ISSUE_ID)
                .append(" = ?")
                .toString())

        val absoluteIssueDir: String = "${applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}my_issues"
        val issueDir: String = "$absoluteIssueDir${File.separator}$issueID"
        val selectionArgs = arrayOf(1.toString(), issueDir)

        var result = false
        val db = mDbHelper?.readableDatabase
        // With no helper there is no cursor, so the result stays false.
        val cursor = if (db!=null && mDbHelper!=null) db.rawQuery(selection, selectionArgs) else null
        if (cursor != null) {
            // moveToFirst is true only when at least one matching row exists.
            result = cursor.moveToFirst()
            cursor.close()
        }
        return result
    }

    /**
     * defer postpones the query until subscription, so it runs on whatever scheduler the caller
     * subscribes on rather than at creation time.
     */
    fun isIssueFavoriteRx(issueID: String?): Observable<Boolean> {
        return Observable.defer { Observable.just(isIssueFavorite(issueID)) }
    }

    /**
     * Runs the same query as isIssueFavorite but with the bare ID, so addFavorite treats either
     * stored form as already present. A null ID returns false before any query runs.
     */
    private fun hasIssueFavoriteRow(issueID: String?): Boolean {
        val db = mDbHelper?.readableDatabase ?: return false
        val cursor = db.rawQuery("select 1 from " + FavoritesDatabaseHelper.TABLE_BOOKMARKS + " where " +
                FavoritesDatabaseHelper.COLUMN_TYPE + " = ? and " + FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?",
                arrayOf(1.toString(), issueID ?: return false))
        val result = cursor.moveToFirst()
        cursor.close()
        return result
    }

    fun isVerticalFavorite(issueID: String?, verticalID: String?): Boolean {
        val selection = (StringBuilder("select 1 from ")
                .append(FavoritesDatabaseHelper.TABLE_BOOKMARKS)
                .append(" where ")
                .append(FavoritesDatabaseHelper.COLUMN_TYPE)
                .append(" = ? and ")
                .append(FavoritesDatabaseHelper.COLUMN_ISSUE_ID)
                .append(" = ? and ")
                .append(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID)
                .append("= ?")
                .toString())

        // Both IDs must be non-null here, or the !! operators throw before the database is
        // touched.
        val selectionArgs = arrayOf(2.toString(), issueID!!, verticalID!!)

        val db = mDbHelper?.readableDatabase ?: return false
        val cursor = db.rawQuery(selection, selectionArgs)
        // The row is counted only when the cursor is still open and positioned on a first row.
        val result = !cursor.isClosed && cursor.moveToFirst()
        cursor.close()
        return result
    }

    /**
     * Wraps isVerticalFavorite the same way isIssueFavoriteRx wraps the issue query.
     */
    fun isVerticalFavoriteRx(issueID: String,verticalID: String): Observable<Boolean> {
        return Observable.defer { Observable.just(isVerticalFavorite(issueID,verticalID)) }
    }

    /**
     * Checks for a duplicate, inserts on the io scheduler, and notifies clients on the main
     * thread. A rowId of -1 marks a duplicate or a failed insert, because SQLiteDatabase.insert
     * returns -1 on error. The filter drops that value, so clients hear only about newly created
     * rows. Types other than 1 or 2 skip the duplicate check entirely.
     */
    internal fun addFavorite(bundle: Bundle) {
        Observable.create(
                Observable.OnSubscribe<Long> { subscriber ->
                    val favoriteType = bundle.getInt(FAVORITE_TYPE_KEY)
                    val issueID = bundle.getString(ISSUE_ID_KEY)
                    val verticalID = bundle.getString(VERTICAL_ID_KEY)
                    var rowId: Long = -1

                    if (favoriteType == 1) {
                        if (isIssueFavorite(issueID) || hasIssueFavoriteRow(issueID)) {
                            subscriber.onNext(rowId)
                            subscriber.onCompleted()
                            return@OnSubscribe
                        }
                    } else if (favoriteType == 2) {
                        if (isVerticalFavorite(issueID, verticalID)) {
                            subscriber.onNext(rowId)
                            subscriber.onCompleted()
                            return@OnSubscribe
                        }
                    }

                    val values = ContentValues()
                    // The type is stored as text, e.g. "1" or "2", which matches the string bind
                    // arguments the lookups use.
                    values.put(FavoritesDatabaseHelper.COLUMN_TYPE, "" + favoriteType)
                    values.put(FavoritesDatabaseHelper.COLUMN_ISSUE_ID, issueID)
                    // Availability starts from the sender's local flag and is changed later only
                    // by setAvailable.
                    values.put(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE, bundle.getBoolean(IS_LOCAL_KEY))
                    values.put(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID, verticalID)
                    values.put(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME, bundle.getString(FAVORITE_NAME_KEY))
                    values.put(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM, bundle.getInt(VERTICAL_NUM_KEY))
                    values.put(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE, bundle.getString(ISSUE_TYPE))
                    values.put(FavoritesDatabaseHelper.COLUMN_READ_MIB_BACKWARDS,bundle.getBoolean(READ_MIB_BACKWARDS))
                    values.put(FavoritesDatabaseHelper.COLUMN_ROLE,bundle.getString(ROLE))

                    val db = mDbHelper?.writableDatabase
                    // With no helper the insert is skipped and -1 is emitted, so no broadcast
                    // follows.
                    rowId = db?.insert(FavoritesDatabaseHelper.TABLE_BOOKMARKS, null,
                            values) ?: -1

                    subscriber.onNext(rowId)
                    subscriber.onCompleted()
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { result -> result >= 0 }
                .subscribe { rowId ->
                    // Iterate over a copy so dead clients can be removed from the list.
                    for (client in ArrayList(mClients)) {
                        // The reply carries only the issue and vertical IDs taken from the
                        // request, not the new row ID.
                        val msg = Message.obtain(null, MSG_ADD_FAVORITE)

                        val msgBundle = Bundle()
                        msgBundle.putString(ISSUE_ID_KEY, bundle.getString(ISSUE_ID_KEY))
                        msgBundle.putString(VERTICAL_ID_KEY, bundle.getString(VERTICAL_ID_KEY))
                        msg.data = msgBundle

                        try {
                            client.send(msg)
                        } catch (e: RemoteException) {
                            mClients.remove(client)
                        }

                    }
                }
    }

    /**
     * The query runs in the background, and onPostExecute broadcasts the answer to all clients,
     * not just the sender.
     */
    internal fun checkFavorite(bundle: Bundle) {
        val task = CheckFavoriteTask()
        task.issueID = bundle.getString(ISSUE_ID_KEY)
        task.verticalID = bundle.getString(VERTICAL_ID_KEY)
        task.execute()
    }

    /**
     * With a verticalID, only that vertical's rows for the issue are deleted. Without one, every
     * row with this issue ID is deleted regardless of type. When no helper exists, the Observable
     * completes without emitting, so clients are not notified.
     */
    internal fun removeFavorite(bundle: Bundle) {
        Observable.create(
                Observable.OnSubscribe<Int> { subscriber ->
                    val db = mDbHelper?.writableDatabase
                    if (db == null) {
                        subscriber.onCompleted()
                        return@OnSubscribe
                    }
                    val issueID = bundle.getString(ISSUE_ID_KEY)
                    val verticalID = bundle.getString(VERTICAL_ID_KEY)
                    val count: Int

                    if (verticalID != null) {
                        val whereClause = FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ? and " + FavoritesDatabaseHelper.COLUMN_VERTICAL_ID + " = ?"
                        val whereArgs = arrayOf(issueID, verticalID)
                        // The count is the number of rows deleted. The filter below lets the
                        // broadcast through only when it is above zero.
                        count = db.delete(FavoritesDatabaseHelper.TABLE_BOOKMARKS, whereClause,
                                whereArgs)
                    } else {
                        val whereClause = FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?"
                        val whereArgs = arrayOf(issueID)
                        count = db.delete(FavoritesDatabaseHelper.TABLE_BOOKMARKS, whereClause,
                                whereArgs)
                    }

                    subscriber.onNext(count)
                    subscriber.onCompleted()
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { result -> result > 0 }
                .subscribe { count ->
                    // Iterate over a copy so dead clients can be removed from the list.
                    for (client in ArrayList(mClients)) {
                        val msg = Message.obtain(null, MSG_REMOVE_FAVORITE)

                        val msgBundle = Bundle()
                        msgBundle.putString(ISSUE_ID_KEY, bundle.getString(ISSUE_ID_KEY))
                        msgBundle.putString(VERTICAL_ID_KEY, bundle.getString(VERTICAL_ID_KEY))
                        msg.data = bundle

                        try {
                            client.send(msg)
                        } catch (e: RemoteException) {
                            mClients.remove(client)
                        }

                    }
                }
    }

    /**
     * Updates the availability flag on every row with this issue ID on a new background thread,
     * and sends no reply to clients.
     */
    internal fun setAvailable(bundle: Bundle) {
        val issueID = bundle.getString(ISSUE_ID_KEY)
        val isAvailable = bundle.getBoolean(IS_AVAILABLE_KEY)

        object : Thread() {

            override fun run() {
                val db = mDbHelper?.writableDatabase ?: return
                val whereClause = FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?"
                val whereArgs = arrayOf(issueID)

                val values = ContentValues()
                values.put(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE, isAvailable)

                db.update(FavoritesDatabaseHelper.TABLE_BOOKMARKS, values, whereClause, whereArgs)
            }
        }.start()
    }

    /**
     * issueID and verticalID must be assigned before execute, because doInBackground reads them.
     */
    inner class CheckFavoriteTask : AsyncTask<Void, Void, Boolean>() {

        var issueID: String? = null
        var verticalID: String? = null

        override fun onPostExecute(favorite: Boolean?) {

            // Iterate over a copy so dead clients can be removed from the list.
            for (client in ArrayList(mClients)) {
                val msg = Message.obtain(null, MSG_CHECK_FAVORITE)
                val msgBundle = Bundle()
                // A negative answer sends an empty bundle, while a positive one echoes the IDs.
                // Clients can therefore tell the two apart by whether ISSUE_ID_KEY is present.
                if (favorite!!) {
                    if (verticalID != null) {
                        msgBundle.putString(VERTICAL_ID_KEY, verticalID)
                    }
                    msgBundle.putString(ISSUE_ID_KEY, issueID)
                }
                msg.data = msgBundle

                try {
                    client.send(msg)
                } catch (e: RemoteException) {
                    mClients.remove(client)
                }

            }
        }

        override fun doInBackground(vararg params: Void): Boolean? {
            // Copies the property into a local so the null check smart-casts it to non-null for
            // isVerticalFavorite.
            val verticalID = this.verticalID
            return if (verticalID != null)
                isVerticalFavorite(issueID, verticalID)
            else
                isIssueFavorite(issueID)
        }
    }

    /**
     * Holds the service weakly so queued messages cannot keep a destroyed service alive. Once the
     * service has been collected, handleMessage silently drops incoming messages.
     */
    class IncomingMessageHandler(service: FavoritesService) : Handler() {
        var service: WeakReference<FavoritesService>

        init {
            this.service = WeakReference(service)
        }

        override fun handleMessage(msg: Message) {
            val service = this.service.get() ?: return
            val msgCode = msg.what

            if (msgCode == MSG_ADD_CLIENT) {
                // replyTo is the Messenger that later broadcasts are sent to, and
                // MSG_REMOVE_CLIENT must pass the same one to unregister.
                service.mClients.add(msg.replyTo)
            } else if (msgCode == MSG_REMOVE_CLIENT) {
                service.mClients.remove(msg.replyTo)
            } else if (msgCode == MSG_ADD_FAVORITE) {
                service.addFavorite(msg.data)
            } else if (msgCode == MSG_REMOVE_FAVORITE) {
                service.removeFavorite(msg.data)
            } else if (msgCode == MSG_CHECK_FAVORITE) {
                service.checkFavorite(msg.data)
            } else if (msgCode == MSG_SET_AVAILABLE) {
                service.setAvailable(msg.data)
            } else {
                super.handleMessage(msg)
            }
        }
    }

    companion object {

        /**
         * The same codes identify both the requests clients send and the replies the service
         * broadcasts back.
         */
        val MSG_ADD_CLIENT = 1
        val MSG_REMOVE_CLIENT = 2
        val MSG_ADD_FAVORITE = 3
        val MSG_REMOVE_FAVORITE = 4
        val MSG_CHECK_FAVORITE = 5
        val MSG_SET_AVAILABLE = 6

        /**
         * Bundle keys shared by requests and replies, which clients must use exactly as written.
         */
        val ISSUE_ID_KEY = "issueID"
        val VERTICAL_ID_KEY = "verticalID"
        val FAVORITE_NAME_KEY = "favoriteName"
        val VERTICAL_NUM_KEY = "verticalNumber"
        val FAVORITE_TYPE_KEY = "favoriteType"
        val IS_LOCAL_KEY = "isLocal"
        val IS_AVAILABLE_KEY = "isAvailable"
        val ISSUE_TYPE = "issueType"
        val READ_MIB_BACKWARDS = "readMibBackwards"
        val ROLE = "role"

        /**
         * Returns the instance published in onCreate, or null before it runs or after onDestroy.
         */
        @JvmStatic
        fun getService(): FavoritesService? = service

        var service: FavoritesService? = null
            /**
             * The renamed getter keeps the property's JVM accessor from clashing with getService
             * above.
             */
            @JvmName("serviceValue")
            get
            private set
    }
}
