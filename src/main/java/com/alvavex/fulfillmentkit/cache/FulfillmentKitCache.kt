/*
 * Defines a store for fulfillment models, with one put method and one matching Observable getter
 * per model. Config, categories and library are held as single values. Issues and subscriptions
 * are stored as collections and read back by a collection of ids. Whether a getter emits depends
 * only on what was put before.
 */
package com.alvavex.fulfillmentkit.cache

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription

import rx.Observable

/**
 * A cache for the API models of the fulfillment kit. FulfillmentKitService stores every
 * successful response here and reads it back when the network request fails with an IO error.
 * The getters emit at most one item and complete; a cache miss completes without an item.
 */
interface FulfillmentKitCache {

    /**
     * Removes everything from the cache.
     */
    fun clear()

    val applicationConfig: Observable<ApplicationConfig>

    val categories: Observable<Categories>

    fun getIssues(ids: Collection<Long>): Observable<Collection<Issue>>

    val library: Observable<Library>

    fun getSubscriptions(ids: Collection<Long>): Observable<Collection<Subscription>>

    fun putApplicationConfig(config: ApplicationConfig)

    fun putCategories(categories: Categories)

    fun putIssues(issues: Collection<Issue>)

    fun putLibrary(library: Library)

    fun putSubscriptions(subscriptions: Collection<Subscription>)
}
