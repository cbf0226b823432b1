/*
 * Holds the library state a request returns: entitlements, issue and subscription id lists,
 * banners, categories, a featured item and layout settings. Setters are private, so outside code
 * can only read these values. The getters turn nested product records into plain id lists and
 * answer lookups by id or by category name.
 */
package com.alvavex.svenbenny.serviceplus.pojos

@Deprecated("")
class Library {
    var entitlements: ArrayList<Long>? = null
        private set
    var available_subscription_products: List<Long>? = null
        private set
    private var active_subscription_products: List<SubscriptionProduct>? = null
    private var expired_products: List<ExpiredProduct>? = null
    var available_issues: ArrayList<Long>? = null
        private set
    var unmapped_issue_ids: List<Long>? = null
        private set
    var deleted_issue_ids: ArrayList<Long>? = null
        private set
    private var app_view: AppView? = null

    var banners: List<Banner>? = null
        private set
    var banner_display_time: Int = 0
        private set

    private var featured_content: FeaturedContent? = null

    private var categories: HashMap<String, List<Long>>? = null

    private var isUpToDate: Boolean = false

    /**
     * Null when app_view or its library_layout is absent.
     */
    val enableLibUI: Boolean?
        get() = app_view?.library_layout?.enable_library_ui

    val templateType: String
        get() = if (app_view?.library_layout?.enable_library_ui!!) {
            app_view!!.library_layout.template_type!!
        } else "default"

    /**
     * Always returns a new list, which is empty when categories is null; the key order follows the
     * HashMap, not the source data.
     */
    fun getCategories(): List<String> {
        val categoryNames = ArrayList<String>()
        val categoryMap = categories
        if (categoryMap != null) {
            categoryNames.addAll(categoryMap.keys)
        }
        return categoryNames
    }

    val activeSubscriptionProducts: List<Long>
        get() {
            val subscriptionProductIds = ArrayList<Long>()
            for (subscriptionProduct in active_subscription_products!!) {
                subscriptionProductIds.add(subscriptionProduct.id)
            }
            return subscriptionProductIds
        }

    /**
     * Unlike activeSubscriptionProducts, a null source stays null here, while an empty
     * expired_products gives an empty list.
     */
    val expiredProducts: List<Long>?
        get() {
            var expiredProductIdsList: MutableList<Long>? = null
            val expiredProducts = expired_products
            if (expiredProducts != null) {
                expiredProductIdsList = ArrayList()
                for (expiredProduct in expiredProducts) {
                    expiredProductIdsList.add(expiredProduct.issue_id)
                }
            }
            return expiredProductIdsList
        }

    /**
     * -1 marks absent featured content, so a real item whose id is -1 cannot be told apart from
     * none; hasFeaturedContent checks presence directly.
     */
    val featuredContentId: Long
        get() = if (featured_content != null) featured_content!!.id else -1

    val featuredContentType: String?
        get() = if (featured_content != null) featured_content!!.content_type else null

    class SubscriptionProduct {
        var id: Long = 0
        var expires_at: String? = null
    }

    class ExpiredProduct {
        var issue_id: Long = 0
        var expires_at: String? = null
    }

    /**
     * A freshly built AppView has a non-null layout with the library UI turned off and the
     * template set to "default".
     */
    class AppView constructor() {

        val library_layout: LibraryLayout = LibraryLayout()

        class LibraryLayout {
            var enable_library_ui = false
            var template_type: String? = "default"
        }
    }

    class FeaturedContent {
        var id: Long = 0
        var content_type: String? = null
    }

    fun hasFeaturedContent(): Boolean {
        return featured_content != null
    }

    /**
     * The Int id is widened to Long for the comparison, so 5 matches product id 5L. The first
     * match wins, and null means no product matched.
     */
    fun getSubscriptionExpiryDate(id: Int): String? {
        for (product in active_subscription_products!!) {
            if (product.id == id.toLong()) {
                return product.expires_at
            }
        }
        return null
    }

    /**
     * Returns null both when expired_products is null and when no issue_id matches, so the two
     * cases look the same to callers.
     */
    fun getExpiredProductExpiryDate(id: Long): String? {
        if (expired_products != null) {
            for (issue in expired_products!!) {
                if (issue.issue_id == id) {
                    return issue.expires_at
                }
            }
        }

        return null
    }

    /**
     * Returns null for an unknown category name, as a map lookup does.
     */
    fun getIssuesInCategory(category: String): List<Long>? {
        return categories!![category]
    }
}
