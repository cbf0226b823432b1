/*
 * Describes one subscription product: its title, images, position, availability and the ids of its
 * issues. Only isUpToDate is open to writes from outside code.
 */
package com.alvavex.svenbenny.serviceplus.pojos

@Deprecated("Use {@link com.alvavex.fulfillmentkit.model.Subscription} instead.")
class ServicePlusSubscription {
    var title: String? = null
        private set
    var image_width: String? = null
        private set
    var image_height: String? = null
        private set
    var position: Int = 0
        private set
    private var product_identifiers: HashMap<String, String>? = null
    var id: Long = 0
        private set
    private var secondary_images: ArrayList<String>? = null
    var description: String? = null
        private set
    var available: Boolean = false
        private set
    private var display_in_issues_grid: Boolean = false
    var issues: ArrayList<Long>? = null
        private set

    var isUpToDate: Boolean = false

    val secondaryImages: List<String>?
        get() = secondary_images

    /**
     * Exposes the private grid flag as read-only; it stays false unless it is set.
     */
    fun displayInIssuesGrid(): Boolean {
        return display_in_issues_grid
    }

    /**
     * Looks up a key in product_identifiers; an unknown key gives null.
     */
    fun getProductIdentifier(key: String): String? = product_identifiers!![key]
}
