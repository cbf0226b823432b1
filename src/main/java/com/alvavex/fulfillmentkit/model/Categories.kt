/*
 * Wraps a brand's list of categories under its brand_id. Equality and hash compare brand_id and
 * the list contents element by element, and a null list matches only another null list.
 */
package com.alvavex.fulfillmentkit.model

class Categories {

    var brand_id: Long = 0
    var categories: ArrayList<Category>?=null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as Categories?

        if (brand_id != that!!.brand_id) return false
        return if (categories != null) categories == that.categories else that.categories == null

    }

    override fun hashCode(): Int {
        // Folds the 64-bit id into an int by xoring its high half into its low half; brand_id 1
        // gives 1.
        var result = (brand_id xor (brand_id ushr 32)).toInt()
        result = 31 * result + if (categories != null) categories!!.hashCode() else 0
        return result
    }
}
