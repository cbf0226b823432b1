/*
 * Describes one subscription offer: its id and ordering position, title and description,
 * availability and grid-display flags, image width and height kept as strings, extra image
 * entries, the ids of the issues it covers, and a map of product identifiers. The fields are
 * public mutable vars, and the getX methods just return them. Equality and hashing both cover all
 * eleven fields.
 */
package com.alvavex.fulfillmentkit.model

class Subscription {

    @JvmField
    var id: Long = 0
    @JvmField
    var position: Int = 0

    @JvmField
    var title: String? = null


    @JvmField
    var description: String? = null

    var product_identifiers: HashMap<String, String>? = null

    var available: Boolean = false


    @JvmField
    var display_in_issues_grid: Boolean = false

    var secondary_images: ArrayList<String>? = null

    @JvmField
    var image_width: String? = null

    @JvmField
    var image_height: String? = null

    @JvmField
    var issues: ArrayList<Long>? = null

    /**
     * The safe call returns null both when the map is unset and when the key is absent.
     */
    fun getProductIdentifier(key: String): String? {
        return product_identifiers?.get(key)
    }

    fun getPosition(): Int {
        return position
    }

    fun getId(): Long {
        return id
    }

    fun getDescription(): String? {
        return description
    }

    fun getTitle(): String? {
        return title
    }

    fun getImage_width(): String? {
        return image_width
    }

    fun getImage_height(): String? {
        return image_height
    }

    fun getSecondaryImages(): List<String>?{
        return secondary_images
    }

    fun getIssues(): ArrayList<Long>?{
        return issues
    }

    fun displayInIssuesGrid(): Boolean {
        return display_in_issues_grid
    }

    /**
     * Every field must match for two instances to be equal; the maps and lists are compared by
     * content.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as Subscription?

        if (id != that!!.id) return false
        if (position != that.position) return false
        if (available != that.available) return false
        if (display_in_issues_grid != that.display_in_issues_grid) return false
        if (title != that.title) return false
        if (description != that.description) return false
        if (product_identifiers != that.product_identifiers) return false
        if (secondary_images != that.secondary_images) return false
        if (image_width != that.image_width) return false
        if (image_height != that.image_height) return false
        return issues == that.issues
    }

    override fun hashCode(): Int {
        // Folds the 64-bit id into an Int in the same way Long hashing does, e.g. 0x1_0000_0002
        // hashes to 3.
        var result = (id xor id.ushr(32)).toInt()
        result = 31 * result + position
        result = 31 * result + if (title != null) title!!.hashCode() else 0
        result = 31 * result + if (description != null) description!!.hashCode() else 0
        result = 31 * result + if (product_identifiers != null) product_identifiers!!.hashCode() else 0
        // Each boolean contributes 1 or 0, so flipping either flag changes the hash.
        result = 31 * result + if (available) 1 else 0
        result = 31 * result + if (display_in_issues_grid) 1 else 0
        result = 31 * result + if (secondary_images != null) secondary_images!!.hashCode() else 0
        result = 31 * result + if (image_width != null) image_width!!.hashCode() else 0
        result = 31 * result + if (image_height != null) image_height!!.hashCode() else 0
        result = 31 * result + if (issues != null) issues!!.hashCode() else 0
        return result
    }
}
