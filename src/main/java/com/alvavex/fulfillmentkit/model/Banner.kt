/*
 * Holds a banner's image and link strings. Gson reads and writes it through BannerTypeAdapter,
 * named in the annotation, instead of by reflection. Two banners are equal when both fields match,
 * with null equal only to null.
 */
package com.alvavex.fulfillmentkit.model

import com.google.gson.annotations.JsonAdapter
import com.alvavex.fulfillmentkit.util.BannerTypeAdapter

@JsonAdapter(BannerTypeAdapter::class)
class Banner {

    var image: String?=null
    var link: String?=null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val banner = o as Banner?

        if (if (image != null) image != banner!!.image else banner!!.image != null) return false
        return if (link != null) link == banner.link else banner.link == null

    }

    override fun hashCode(): Int {
        // Consistent with equals: a null field adds 0, so a banner with both fields null hashes to
        // 0.
        var result = if (image != null) image!!.hashCode() else 0
        result = 31 * result + if (link != null) link!!.hashCode() else 0
        return result
    }
}
