/*
 * Models one language with an id, a name and its issue ids. equals and hashCode both use all three
 * fields, so two languages with equal values, nulls included, are equal and hash the same.
 */
package com.alvavex.fulfillmentkit.model

class Language {

    var id: Long = 0

    var name: String? = null

    var issue_ids: ArrayList<Long>? = null


    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val language = o as Language?

        if (id != language!!.id) return false
        return if (if (name != null) name != language.name else language.name != null) false else issue_ids == language.issue_ids

    }

    override fun hashCode(): Int {
        var result = (id xor id.ushr(32)).toInt()
        result = 31 * result + if (name != null) name!!.hashCode() else 0
        result = 31 * result + if (issue_ids != null) issue_ids!!.hashCode() else 0
        return result
    }
}
