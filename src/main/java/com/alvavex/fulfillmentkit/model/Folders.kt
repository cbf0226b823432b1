/*
 * Holds a serializable folder tree: each Folders has a name, an id, issue ids and nested
 * SubFolders, which can nest further SubFolders. getFoldersData and getSubFoldersData build fresh
 * wrapper objects from the private folders list and from sub_folders, but the inner lists stay
 * shared with the source. equals and hashCode use the same four fields, so the private folders
 * list never affects equality or hashing.
 */
package com.alvavex.fulfillmentkit.model

import java.io.Serializable

class Folders : Serializable {

    var name: String? = null

    var id: Long = 0

    var issue_ids: List<Long>? = null

    var sub_folders: List<SubFolders>? = null

    /**
     * No constructor or method here assigns this list, and only getFoldersData reads it.
     */
    private var folders: List<Folders>? = null

    constructor() {}

    constructor(name: String, id: Long, issue_ids: List<Long>, sub_folders: List<SubFolders>) {

        this.name = name

        this.id = id

        this.issue_ids = issue_ids

        this.sub_folders = sub_folders
    }

    /**
     * Returns null when folders is null. Otherwise it makes one new Folders per entry, copying id
     * and name and the issue_ids and sub_folders references. The copy's own folders field stays
     * null, and a change to a shared list shows up in both objects.
     */
    fun getFoldersData(): List<Folders>? {
        var folders1: MutableList<Folders>? = null
        if (this.folders != null) {

            folders1 = ArrayList()
            var folders: Folders

            for (folder in this.folders!!) {
                folders = Folders()
                folders.id = folder.id
                folders.name = folder.name
                folders.issue_ids = folder.issue_ids
                folders.sub_folders = folder.sub_folders
                folders1.add(folders)
            }
        }

        return folders1
    }

    /**
     * Makes the same shallow copy for sub_folders: two entries give two new SubFolders whose
     * nested lists are the original lists.
     */
    fun getSubFoldersData(): List<SubFolders>? {
        var folders1: MutableList<SubFolders>? = null
        if (this.sub_folders != null) {
            folders1 = ArrayList()

            for (folder in this.sub_folders!!) {
                var folders = SubFolders()
                folders.id = folder.id
                folders.name = folder.name
                folders.issue_ids = folder.issue_ids
                folders.sub_folders = folder.sub_folders
                folders1.add(folders)
            }
        }

        return folders1
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val folders = o as Folders

        if (id != folders.id) return false
        return if (name != folders.name) false
        else if (issue_ids != folders.issue_ids) false
        else sub_folders == folders.sub_folders

    }

    override fun hashCode(): Int {
        // A null name hashes as 0, which fits equals accepting null names.
        var result = name?.hashCode() ?: 0
        // Folds the 64-bit id into an Int: for id = 1L shl 32, the high word 1 is xored into the
        // low word 0, giving 1.
        result = 31 * result + (id xor id.ushr(32)).toInt()
        result = 31 * result + if (issue_ids != null) issue_ids!!.hashCode() else 0
        result = 31 * result + if (sub_folders != null) sub_folders!!.hashCode() else 0
        return result
    }

    class SubFolders : Serializable {
        var name: String? = null

        var id: Long = 0

        var issue_ids: List<Long>? = null

        var sub_folders: List<SubFolders>? = null

        constructor() {}

        constructor(name: String, id: Long, issue_ids: List<Long>, sub_folders: List<SubFolders>) {

            this.name = name

            this.id = id

            this.issue_ids = issue_ids

            this.sub_folders = sub_folders
        }

        /**
         * Comparing two sub_folders lists calls this equals on each pair, so equality walks the
         * whole nested tree.
         */
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val folders = o as SubFolders

            if (id != folders.id) return false
            return if (name != folders.name) false
            else if (issue_ids != folders.issue_ids) false
            else sub_folders == folders.sub_folders

        }

        override fun hashCode(): Int {
            // As in Folders, a null name hashes as 0.
            var result = name?.hashCode() ?: 0
            result = 31 * result + (id xor id.ushr(32)).toInt()
            result = 31 * result + if (issue_ids != null) issue_ids!!.hashCode() else 0
            result = 31 * result + if (sub_folders != null) sub_folders!!.hashCode() else 0
            return result
        }
    }


}
