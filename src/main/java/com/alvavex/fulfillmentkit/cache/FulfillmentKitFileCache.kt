/*
 * Persists fulfillment models as one JSON file each in a cache directory and reads them back as
 * RxJava 1 Observables. Writes go through cacheObject and reads through getCachedObject. Reads run
 * inside Observable.create, so nothing touches disk until something subscribes, and each
 * subscription reads the file again. File names come from fixed constants for the config, library
 * and categories, and from an id template for issues and subscriptions, so a put and a later get
 * with the same id use the same file. Write failures are only logged; read failures reach the
 * subscriber through onError.
 */
package com.alvavex.fulfillmentkit.cache

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription

import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

import org.apache.commons.io.FileUtils

import rx.Observable
import rx.Subscriber

/**
 * A cache for models which persists models to files on disk, using 1 file per model. Serializes API objects to JSON
 * files in the given cache directory.
 */
class FulfillmentKitFileCache(val mCacheDirectory: File, val mGson: Gson) : FulfillmentKitCache {


    /**
     * Opening the FileWriter with append set to false truncates the file, so each put replaces
     * what was cached before; use closes the buffered writer, flushing it, even when toJson
     * throws.
     */
    private fun cacheObject(f: File, obj: Any) {
        FileWriter(f, false).buffered().use {
            mGson.toJson(obj, it)
        }
    }


    private val applicationConfigFile: File
        get() = File(mCacheDirectory, APPLICATION_CONFIG_FILE_NAME)

    @Throws(IOException::class, JsonParseException::class)
    private fun <T> getCachedObject(`f`: File, classOfT: Class<T>): T? {
        // Nullable because Gson's fromJson returns null when the reader is already at end of
        // input, as with an empty file; callers then skip onNext and just complete.
        var obj: T? = null
        FileReader(f).buffered().use {
            obj = mGson.fromJson(it, classOfT)
        }
        return obj
    }

    private val categoriesFile: File
        get() = File(mCacheDirectory, CATEGORIES_FILE_NAME)

    private fun getIssueFile(id: Long): File {
        // The id is substituted into the template, so id 42 maps to issue_42.json and id -7 to
        // issue_-7.json.
        return File(mCacheDirectory, ISSUE_FILE_NAME_TEMPLATE.replace("<id>", id.toString()))
    }

    private val libraryFile: File
        get() = File(mCacheDirectory, LIBRARY_FILE_NAME)

    private fun getSubscriptionFile(id: Long): File {
        return File(mCacheDirectory, SUBSCRIPTION_FILE_NAME_TEMPLATE.replace("<id>", id.toString()))
    }

    override fun clear() {
        try {
            // Deletes the directory's contents but keeps the directory itself; an IOException is
            // logged and not rethrown, so the caller is not told whether the clear worked.
            FileUtils.cleanDirectory(mCacheDirectory)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Unable to clear cache", e)
        }
    }

    override val applicationConfig: Observable<ApplicationConfig> get() {
        // Emits at most one config, then completes; a missing file gives an empty stream. Each
        // catch returns right after onError so that onCompleted does not follow it, because a
        // stream may end with only one terminal event.
        return Observable.create(object : Observable.OnSubscribe<ApplicationConfig> {
            override fun call(subscriber: Subscriber<in ApplicationConfig>) {
                val applicationConfigFile = applicationConfigFile
                if (!applicationConfigFile.exists())
                    subscriber.onCompleted()
                else {
                    try {
                        val config = getCachedObject(applicationConfigFile, ApplicationConfig::class.java)
                        if(config != null) subscriber.onNext(config)
                    } catch (e: IOException) {
                        subscriber.onError(e)
                        return
                    } catch (e: JsonParseException) {
                        subscriber.onError(e)
                        return
                    }

                    subscriber.onCompleted()
                }
            }
        })
    }

    override val categories: Observable<Categories> get() {
        // Follows the same pattern as applicationConfig: no file means only onCompleted, a parsed
        // object means one onNext, and a read or parse failure means onError.
        return Observable.create(object : Observable.OnSubscribe<Categories> {
            override fun call(subscriber: Subscriber<in Categories>) {
                val categoriesFile = categoriesFile
                if (!categoriesFile.exists())
                    subscriber.onCompleted()
                else {
                    try {
                        val categories = getCachedObject(categoriesFile, Categories::class.java)
                        if(categories != null) {
                            subscriber.onNext(categories)
                        }
                    } catch (e: IOException) {
                        subscriber.onError(e)
                        return
                    } catch (e: JsonParseException) {
                        subscriber.onError(e)
                        return
                    }

                    subscriber.onCompleted()
                }
            }
        })
    }

    override fun getIssues(ids: Collection<Long>): Observable<Collection<Issue>> {
        // Ids without a cached file are skipped, and results keep the order of ids. For example,
        // ids [1, 2] with only issue_1.json on disk emit a one-element list. A duplicate id is
        // read twice and appears twice. One unreadable file aborts the whole call with onError,
        // and the issues already read are dropped.
        return Observable.create(object : Observable.OnSubscribe<Collection<Issue>> {
            override fun call(subscriber: Subscriber<in Collection<Issue>>) {
                // ids.size is only an upper bound, since missing or null entries are not added.
                val results = ArrayList<Issue>(ids.size)
                for (id in ids) {
                    try {
                        val f = getIssueFile(id)
                        if (f.exists()) {
                            val obj = getCachedObject(f, Issue::class.java)
                            if(obj != null) {
                                results.add(obj)
                            }
                        }
                    } catch (e: IOException) {
                        subscriber.onError(e)
                        return
                    } catch (e: JsonParseException) {
                        subscriber.onError(e)
                        return
                    }

                }
                // An empty id collection, or no hits, produces no empty list; the subscriber sees
                // only onCompleted.
                if(!results.isEmpty()) {
                    subscriber.onNext(results)
                }
                subscriber.onCompleted()
            }
        })
    }

    override val library: Observable<Library> get() {
        // Follows the same single-file pattern as applicationConfig, for library.json.
        return Observable.create(object : Observable.OnSubscribe<Library> {
            override fun call(subscriber: Subscriber<in Library>) {
                val libraryFile = libraryFile
                if (!libraryFile.exists())
                    subscriber.onCompleted()
                else {
                    try {
                        val library = getCachedObject(libraryFile, Library::class.java)
                        if(library != null) subscriber.onNext(library)
                    } catch (e: IOException) {
                        subscriber.onError(e)
                        return
                    } catch (e: JsonParseException) {
                        subscriber.onError(e)
                        return
                    }

                    subscriber.onCompleted()
                }
            }
        })
    }

    override fun getSubscriptions(ids: Collection<Long>): Observable<Collection<Subscription>> {
        // Mirrors getIssues but uses subscription_<id>.json files, with the same skipping,
        // ordering and abort-on-error rules.
        return Observable.create(object : Observable.OnSubscribe<Collection<Subscription>> {
            override fun call(subscriber: Subscriber<in Collection<Subscription>>) {
                val results = ArrayList<Subscription>(ids.size)
                for (id in ids) {
                    try {
                        val f = getSubscriptionFile(id)
                        if (f.exists()) {
                            val obj = getCachedObject(f, Subscription::class.java)
                            if(obj != null) results.add(obj)
                        }
                    } catch (e: IOException) {
                        subscriber.onError(e)
                        return
                    } catch (e: JsonParseException) {
                        subscriber.onError(e)
                        return
                    }

                }
                if(!results.isEmpty()) {
                    subscriber.onNext(results)
                }
                subscriber.onCompleted()
            }
        })
    }

    /**
     * Gson reports a failure while writing to the stream as JsonIOException, and the writer can
     * throw IOException; both are only logged, so callers go on as if the save worked.
     */
    override fun putApplicationConfig(config: ApplicationConfig) {
        try {
            cacheObject(applicationConfigFile, config)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Failed to save config", e)
        } catch (e: JsonIOException) {
            Log.e(LOG_TAG, "Failed to save config", e)
        }

    }

    override fun putCategories(categories: Categories) {
        try {
            cacheObject(categoriesFile, categories)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Failed to save categories", e)
        } catch (e: JsonIOException) {
            Log.e(LOG_TAG, "Failed to save categories", e)
        }

    }

    override fun putIssues(issues: Collection<Issue>) {
        // Each issue has its own try, so a failed write is logged and the loop moves on to the
        // rest. Two issues with the same id write the same file, and the later one wins.
        for (issue in issues) {
            try {
                cacheObject(getIssueFile(issue.id), issue)
            } catch (e: IOException) {
                Log.e(LOG_TAG, "Failed to save issues", e)
            } catch (e: JsonIOException) {
                Log.e(LOG_TAG, "Failed to save issues", e)
            }

        }
    }

    override fun putLibrary(library: Library) {
        try {
            cacheObject(libraryFile, library)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Failed to save library", e)
        } catch (e: JsonIOException) {
            Log.e(LOG_TAG, "Failed to save library", e)
        }

    }

    override fun putSubscriptions(subscriptions: Collection<Subscription>) {
        // Follows the same per-item handling as putIssues, with one file per subscription id.
        for (subscription in subscriptions) {
            try {
                cacheObject(getSubscriptionFile(subscription.id), subscription)
            } catch (e: IOException) {
                Log.e(LOG_TAG, "Failed to save subscriptions", e)
            } catch (e: JsonIOException) {
                Log.e(LOG_TAG, "Failed to save subscriptions", e)
            }

        }
    }

    /**
     * These names, resolved against mCacheDirectory, are the only place the cache's file layout is
     * set, so changing one leaves files written under the old name unreadable.
     */
    companion object {
        const val LOG_TAG = "FulfillmentKitFileCache"

        const val APPLICATION_CONFIG_FILE_NAME = "application_config.json"
        const val LIBRARY_FILE_NAME = "library.json"
        // "<id>" is replaced by the model id
        const val ISSUE_FILE_NAME_TEMPLATE = "issue_<id>.json"
        const val SUBSCRIPTION_FILE_NAME_TEMPLATE = "subscription_<id>.json"
        const val CATEGORIES_FILE_NAME = "categories.json"
    }

}
