package com.alvavex.fulfillmentkit.cache;

import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.fulfillmentkit.model.Issue;
import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.fulfillmentkit.model.Subscription;

import java.util.Collection;

import rx.Observable;

/**
 * A cache for the API models of the fulfillment kit. FulfillmentKitService stores every
 * successful response here and reads it back when the network request fails with an IO error.
 * The getters emit at most one item and complete; a cache miss completes without an item.
 */
public interface FulfillmentKitCache {

    /**
     * Removes everything from the cache.
     */
    void clear();

    Observable<ApplicationConfig> getApplicationConfig();

    Observable<Categories> getCategories();

    Observable<Collection<Issue>> getIssues(Collection<Long> ids);

    Observable<Library> getLibrary();

    Observable<Collection<Subscription>> getSubscriptions(Collection<Long> ids);

    void putApplicationConfig(ApplicationConfig config);

    void putCategories(Categories categories);

    void putIssues(Collection<Issue> issues);

    void putLibrary(Library library);

    void putSubscriptions(Collection<Subscription> subscriptions);
}
