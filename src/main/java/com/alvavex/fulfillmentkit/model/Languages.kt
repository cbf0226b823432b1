/*
 * Groups a brand's languages. Equality and hashing use brand_id plus the list, which compares each
 * Language with its own equals, so the order of entries matters.
 */
package com.alvavex.fulfillmentkit.model

class Languages {

    var brand_id: Long = 0

    var languages: ArrayList<Language>? = null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val languages1 = o as Languages?

        if (brand_id != languages1!!.brand_id) return false
        return languages == languages1.languages
    }

    override fun hashCode(): Int {
        var result = (brand_id xor brand_id.ushr(32)).toInt()
        result = 31 * result + if (languages != null) languages!!.hashCode() else 0
        return result
    }
}
