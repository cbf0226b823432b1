/*
 * Deletes an issue's file or folder off the main thread. It then posts a remove-issues event and a
 * downloaded-issues event on the default EventBus, each with its button field set to 1.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import de.greenrobot.event.EventBus
import java.io.File
import org.apache.commons.io.FileUtils

class DeleteIssueThread(val mibToBeDeleted: File) : Thread() {

    override fun run() {
        // deleteQuietly swallows errors, so both events are posted even if nothing was removed.
        FileUtils.deleteQuietly(mibToBeDeleted)
        val removeIssuesEvent = RemoveIssuesEvent()
        removeIssuesEvent.mRemoveIssuesButton = 1
        EventBus.getDefault().post(removeIssuesEvent)
        val downloadIssuesEvent = DownloadedIssuesEvent()
        downloadIssuesEvent.mDownloadedIssuesButton = 1
        EventBus.getDefault().post(downloadIssuesEvent)
    }

}
