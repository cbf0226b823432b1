/*
 * Describes a folder tree in which each folder has a name, an id, issue ids and sub folders. The
 * top-level list of folders is reachable only through copies. The two getters rebuild each child
 * as a new object, so callers get one level of fresh items that still share the issue and sub
 * folder lists.
 */
package com.alvavex.svenbenny.serviceplus.pojos

import java.io.Serializable

class Folders : Serializable {
    var name: String? = null
    var id: Long = 0
    var issue_ids: List<Long>? = null
    var sub_folders: List<SubFolders>? = null
    private var folders: List<Folders>? = null

    /**
     * Returns null when folders is null and an empty list when it is empty. The copies leave their
     * own folders field null, so nesting past one level is dropped.
     */
    val foldersData: List<Folders>?
        get() {
            var tempFolderList: MutableList<Folders>? = null
            val folderList = folders
            if (folderList != null) {
                tempFolderList = ArrayList<Folders>()
                for (folders in folderList) {
                    val tempFolder = Folders()
                    tempFolder.id = folders.id
                    tempFolder.name = folders.name
                    tempFolder.issue_ids = folders.issue_ids
                    tempFolder.sub_folders = folders.sub_folders
                    tempFolderList.add(tempFolder)
                }
            }
            return tempFolderList
        }


    /**
     * Copies sub_folders the same way foldersData copies folders. Each copy still points at the
     * original's nested sub_folders list, so a change to that list shows through both objects.
     */
    val subFoldersData: List<SubFolders>?
        get() {
            var subFoldersList: MutableList<SubFolders>? = null
            val tempSubFolderList = sub_folders
            if (tempSubFolderList != null) {
                subFoldersList = ArrayList<SubFolders>()
                for (folders in tempSubFolderList) {
                    val tempFolder = SubFolders()
                    tempFolder.id = folders.id
                    tempFolder.name = folders.name
                    tempFolder.issue_ids = folders.issue_ids
                    tempFolder.sub_folders = folders.sub_folders
                    subFoldersList.add(tempFolder)
                }
            }
            return subFoldersList
        }

    constructor() {}


    /**
     * Recursive like Folders but without the private folders list, so deeper levels hang only off
     * sub_folders.
     */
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
    }

    constructor(name: String, id: Long, issue_ids: List<Long>, sub_folders: List<SubFolders>) {
        this.name = name
        this.id = id
        this.issue_ids = issue_ids
        this.sub_folders = sub_folders
    }

}
