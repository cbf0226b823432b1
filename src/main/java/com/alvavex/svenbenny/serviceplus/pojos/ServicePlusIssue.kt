/*
 * Describes one issue's metadata, content locations and preview settings. Outside code can only
 * read it, except for the isUpToDate and isEntitled flags, which other code may set.
 */
package com.alvavex.svenbenny.serviceplus.pojos

@Deprecated("Use {@link com.alvavex.fulfillmentkit.model.Issue} instead.")
class ServicePlusIssue {
    var id: Long = 0
        private set
    var title: String? = null
        private set
    var description: String? = null
        private set
    var position: Int = 0
        private set
    var role: String? = null
        private set
    var released_at: String? = null
        private set
    var image_width: String? = null
        private set
    var image_height: String? = null
        private set
    var mib_id: Int = 0
        private set
    var content_id: Int = 0
        private set
    var content_url: String? = null
        private set
    var additional_file_url: String? = null
        private set
    var content_type: String? = null
        private set
    var enable_mib_read_backwards: Boolean = false
        private set
    var vertical_preview_to_index: Int = 0
        private set
    private var preview_images: ArrayList<String>? = null
    var interactable_preview_enable: Boolean = false
        private set
    private var product_identifiers: HashMap<String, String>? = null

    /**
     * Declared as a val with the initial value "", so code in this program cannot reassign it.
     */
    val type: String? = ""

    var isUpToDate: Boolean = false

    var isEntitled: Boolean = false

    /**
     * Returns the stored list itself, not a copy.
     */
    val previewImages: List<String>?
        get() = preview_images

    /**
     * Maps a key to a product identifier; an unknown key gives null.
     */
    fun getProductIdentifier(key: String): String? = product_identifiers!![key]
}
