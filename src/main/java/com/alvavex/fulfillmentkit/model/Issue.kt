/*
 * Models one issue with its content link, type, preview and reading settings. Preview images and
 * product identifiers are private and are read through getPreviewImages and getProductIdentifier.
 * equals compares every field, and hashCode mixes the same set of fields in a different order, so
 * equal issues always get equal hashes.
 */
package com.alvavex.fulfillmentkit.model

class Issue {

    var id: Long = 0

    var position: Int = 0

    var title: String? = null

    var description: String? = null

    var released_at: String? = null

    var content_url: String? = null

    var content_type: String? = null

    var mib_id: Int = 0

    var content_id: Int = 0

    private var preview_images: ArrayList<String>? = null

    var additional_file_url: String? = null

    private var product_identifiers: HashMap<String, String>? = null

    var image_width: String? = null

    var image_height: String? = null

    /**
     * Declared val, so no Kotlin code can reassign it after construction.
     */
    val type: String? = ""

    var interactable_preview_enable: Boolean = false

    var vertical_preview_to_index: Int = 0

    var role: String? = null

    var enable_mib_read_backwards: Boolean = false

    /**
     * Returns the stored list itself, or null, rather than a copy.
     */
    fun getPreviewImages(): List<String>? = preview_images

    /**
     * Throws NullPointerException when product_identifiers is null, and returns null when the map
     * lacks the key.
     */
    fun getProductIdentifier(key: String) = product_identifiers!![key]

    /**
     * The primitive fields are checked first. Each nullable field then uses a null-aware test that
     * treats two nulls as equal and one null as unequal.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val issue = o as Issue?

        if (id != issue!!.id) return false
        if (position != issue.position) return false
        if (mib_id != issue.mib_id) return false
        if (content_id != issue.content_id) return false
        if (if (title != null) title != issue.title else issue.title != null) return false
        if (if (description != null) description != issue.description else issue.description != null) return false
        if (if (released_at != null) released_at != issue.released_at else issue.released_at != null) return false
        if (if (content_url != null) content_url != issue.content_url else issue.content_url != null) return false
        if (if (content_type != null) content_type != issue.content_type else issue.content_type != null) return false
        if (if (preview_images != null) preview_images != issue.preview_images else issue.preview_images != null) return false
        if (if (additional_file_url != null) additional_file_url != issue.additional_file_url else issue.additional_file_url != null) return false
        if (if (product_identifiers != null) product_identifiers != issue.product_identifiers else issue.product_identifiers != null) return false
        if (if (type != null) type != issue.type else issue.type != null) return false
        if (interactable_preview_enable != issue.interactable_preview_enable) return false
        if (vertical_preview_to_index != issue.vertical_preview_to_index) return false
        if (enable_mib_read_backwards != issue.enable_mib_read_backwards) return false
        // Ends the chain with role, then image_width, then image_height; only image_height uses
        // plain ==, which gives the same null handling.
        return if (if (role != null) role != issue.role else issue.role != null) false else if (if (image_width != null) image_width != issue.image_width else issue.image_width != null) false else image_height == issue.image_height

    }

    override fun hashCode(): Int {
        // Folds the Long id into an Int by xoring its high 32 bits onto its low 32 bits.
        var result = (id xor id.ushr(32)).toInt()
        result = 31 * result + position
        // A null field adds 0, so two equal issues with nulls in the same places still hash alike.
        // Each step multiplies by 31, so field order matters: with result 1, adding position 2
        // gives 33.
        result = 31 * result + if (title != null) title!!.hashCode() else 0
        result = 31 * result + if (description != null) description!!.hashCode() else 0
        result = 31 * result + if (released_at != null) released_at!!.hashCode() else 0
        result = 31 * result + if (content_url != null) content_url!!.hashCode() else 0
        result = 31 * result + if (content_type != null) content_type!!.hashCode() else 0
        result = 31 * result + mib_id
        result = 31 * result + content_id
        result = 31 * result + if (preview_images != null) preview_images!!.hashCode() else 0
        result = 31 * result + if (additional_file_url != null) additional_file_url!!.hashCode() else 0
        result = 31 * result + if (product_identifiers != null) product_identifiers!!.hashCode() else 0
        result = 31 * result + if (image_width != null) image_width!!.hashCode() else 0
        result = 31 * result + if (image_height != null) image_height!!.hashCode() else 0
        result = 31 * result + if (type != null) type.hashCode() else 0
        // Booleans add 1 for true and 0 for false.
        result = 31 * result + if (interactable_preview_enable) 1 else 0
        result = 31 * result + vertical_preview_to_index
        result = 31 * result + if (role != null) role!!.hashCode() else 0
        result = 31 * result + if (enable_mib_read_backwards) 1 else 0
        return result
    }
}
