/*
 * Holds the library state the client works from: lists of issue and product ids, expired and
 * active subscription products with their expiry strings, featured content, layout flags, banners,
 * and a map from category name to issue ids. Every field is a mutable var with a default, most of
 * them nullable, so the object can be filled field by field. The nested classes are small value
 * holders with their own equals and hashCode, and the outer equals relies on these when it
 * compares lists of them. The lookup helpers read these fields directly; some return null or -1
 * when a field is unset, while others use !! and throw.
 */
package com.alvavex.fulfillmentkit.model

class Library {

    var available_issues: List<Long>? = null
    var entitlements: List<Long>? = null
    var unmapped_issue_ids: List<Long>? = null
    var expired_products: List<ExpiredProduct>? = null
    var featured_content: FeaturedContent? = null
    var app_view: AppView? = null
    var available_subscription_products: List<Long>? = null
    var active_subscription_products: List<SubscriptionProduct>? = null
    var banners: List<Banner>? = null
    var banner_display_time: Int = 0
    var deleted_issue_ids: ArrayList<Long>? = null
    @JvmField
    var categories: HashMap<String, List<Long>>? = null

    /**
     * Two SubscriptionProduct values are equal only when both id and expires_at match, with a null
     * expires_at equal only to null.
     */
    class SubscriptionProduct {
        var id: Long = 0
        var expires_at: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as SubscriptionProduct?

            return if (id != that!!.id) false else expires_at == that.expires_at

        }

        override fun hashCode(): Int {
            // Folds the 64-bit id into an Int by xor-ing its high half into its low half, e.g. id
            // 0x1_0000_0002 gives 0x1_0000_0003, and toInt keeps 3.
            var result = (id xor id.ushr(32)).toInt()
            result = 31 * result + (expires_at?.hashCode() ?: 0)
            return result
        }
    }

    class ExpiredProduct {
        var issue_id: Long = 0
        var expires_at: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as ExpiredProduct?

            if (issue_id != that!!.issue_id) return false
            return expires_at == that.expires_at

        }

        override fun hashCode(): Int {
            var result = (issue_id xor issue_id.ushr(32)).toInt()
            result = 31 * result + (expires_at?.hashCode() ?: 0)
            return result
        }
    }

    class FeaturedContent {
        var id: Long = 0
        var content_type: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as FeaturedContent?

            return if (id != that!!.id) false else content_type == that.content_type

        }

        /**
         * The fields are mixed in a different order from equals, but both use the same two fields,
         * so equal objects still hash equally.
         */
        override fun hashCode(): Int {
            var result = content_type?.hashCode() ?: 0
            result = 31 * result + (id xor id.ushr(32)).toInt()
            return result
        }
    }

    class AppView {

        /**
         * library_layout is a val built eagerly, so it is never null, though its own fields stay
         * mutable.
         */
        val library_layout: LibraryLayout = LibraryLayout()

        class LibraryLayout {
            var enable_library_ui: Boolean = false
            var template_type: String? = "default"

        }
    }


    /**
     * Lists are compared element by element and in order, using the nested classes' equals;
     * app_view is not part of equality, and a null categories map equals an empty one because both
     * give an empty name list.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val library = o as Library?

        if (banner_display_time != library!!.banner_display_time) return false
        if (available_issues != library.available_issues) return false
        if (entitlements != library.entitlements) return false
        if (unmapped_issue_ids != library.unmapped_issue_ids) return false
        if (expired_products != library.expired_products) return false
        if (featured_content != library.featured_content) return false
        if (available_subscription_products != library.available_subscription_products) return false
        if (active_subscription_products != library.active_subscription_products) return false
        if (deleted_issue_ids != library.deleted_issue_ids) return false
        if (banners != library.banners) return false
        // categories are compared by name only
        return getCategories() == library.getCategories()
    }

    override fun hashCode(): Int {
        // Mixes the same fields that equals compares, with each null contributing 0, so libraries
        // that are equal under equals also produce equal hashes.
        var result = if (available_issues != null) available_issues!!.hashCode() else 0
        result = 31 * result + if (entitlements != null) entitlements!!.hashCode() else 0
        result = 31 * result + if (unmapped_issue_ids != null) unmapped_issue_ids!!.hashCode() else 0
        result = 31 * result + if (expired_products != null) expired_products!!.hashCode() else 0
        result = 31 * result + if (featured_content != null) featured_content!!.hashCode() else 0
        result = 31 * result + if (available_subscription_products != null) available_subscription_products!!.hashCode() else 0
        result = 31 * result + if (active_subscription_products != null) active_subscription_products!!.hashCode() else 0
        result = 31 * result + if (banners != null) banners!!.hashCode() else 0
        result = 31 * result + banner_display_time
        result = 31 * result + if (deleted_issue_ids != null) deleted_issue_ids!!.hashCode() else 0
        result = 31 * result + getCategories().hashCode()
        return result
    }

    fun hasFeaturedContent(): Boolean {
        return featured_content != null
    }

    /**
     * Returns -1 when featured_content is null instead of throwing.
     */
    fun getFeaturedContentId(): Long {
        return if (featured_content != null) {
            featured_content!!.id
        } else -1
    }

    fun getFeaturedContentType(): String? {
        return if (featured_content != null) {
            featured_content!!.content_type
        } else null
    }

    /**
     * Linear scan where the first entry with a matching issue_id wins; it returns null both when
     * the list is unset and when nothing matches.
     */
    fun getExpiredProductExpiryDate(issue_id: Long): String? {
        if (expired_products != null) {
            for (product in expired_products!!) {
                if (product.issue_id == issue_id) {
                    return product.expires_at
                }
            }
        }
        return null
    }

    /**
     * The Int product_id is widened to Long so that it can be compared with product.id;
     * active_subscription_products must be set, or the !! throws a NullPointerException.
     */
    fun getSubscriptionExpiryDate(product_id: Int): String? {
        for (product in active_subscription_products!!) {
            if (product.id == product_id.toLong()) {
                return product.expires_at
            }
        }
        return null
    }

    /**
     * The local list shadows the property of the same name, which is why the loop reads
     * this.active_subscription_products; ids keep the list's order, and a null list throws from
     * the !!.
     */
    fun getActiveSubscriptionProducts(): List<Long> {
        val active_subscription_products = ArrayList<Long>()
        for (product in this.active_subscription_products!!) {
            active_subscription_products.add(product.id)
        }
        return active_subscription_products
    }

    /**
     * Returns null rather than an empty list when expired_products is unset, but an empty list
     * when it is set and empty.
     */
    fun getExpiredProducts(): List<Long>? {
        var expired_product_ids: ArrayList<Long>? = null

        if (expired_products != null) {
            expired_product_ids = ArrayList()
            for (product in expired_products!!) {
                expired_product_ids.add(product.issue_id)
            }
        }
        return expired_product_ids
    }

    /**
     * Builds a fresh copy of the map's keys in the map's iteration order, so changing the result
     * leaves categories untouched; it is empty when categories is null.
     */
    fun getCategories(): List<String> {
        val mag_category_names = ArrayList<String>()

        if (categories != null) {
            mag_category_names.addAll(categories!!.keys)
        }
        return mag_category_names
    }

    /**
     * Gives null for a category name that is not in the map; categories itself must be set, or the
     * !! throws.
     */
    fun getIssuesInCategory(category: String): List<Long>? {
        return categories!![category]
    }


}
