/*
 * Describes a category by id, name and an ordered list of issue ids. Two categories are equal only
 * when all three fields match, with nulls matching nulls. hashCode combines the same three fields,
 * so equal categories hash alike.
 */
package com.alvavex.fulfillmentkit.model

class Category {
    var id: Long = 0
    var name: String?=null
    var issue_ids: ArrayList<Long>?=null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val category = o as Category?

        if (id != category!!.id) return false
        if (name != null) {
            if (name != category.name) return false
        } else if (category.name != null) return false
        return if (issue_ids != null) issue_ids == category.issue_ids else category.issue_ids == null

    }

    override fun hashCode(): Int {
        // Xoring the high 32 bits into the low ones keeps large ids from colliding on truncation:
        // id 2^32 gives (2^32 xor 1).toInt() = 1 instead of 0.
        var result = (id xor (id ushr 32)).toInt()
        result = 31 * result + if (name != null) name!!.hashCode() else 0
        result = 31 * result + if (issue_ids != null) issue_ids!!.hashCode() else 0
        return result
    }
}
