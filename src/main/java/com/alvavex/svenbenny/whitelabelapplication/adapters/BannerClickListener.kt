/*
 * Click handler for one banner. It either posts an internal navigation event or opens the link
 * through an app chooser, then stores a Banner click analytics record that carries the URL.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import de.greenrobot.event.EventBus

class BannerClickListener : View.OnClickListener {

    private val uri: Uri?
    private val group: ViewGroup

    constructor(uri: Uri?, group: ViewGroup) {
        this.uri = uri
        this.group = group
    }

    override fun onClick(view: View) {
        // A null URI, or one without a scheme, does nothing, and no analytics row is written.
        if (uri != null && uri.scheme != null) {
            if (uri.scheme == "internal") {
                val event = InternalLinkEvent()
                val destinationString = uri.schemeSpecificPart.substring(2)
                event.mDestination = destinationString
                EventBus.getDefault().post(event)
            } else {
                val openLinkIntent = Intent(Intent.ACTION_VIEW, uri)
                openLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val chooserIntent = Intent.createChooser(openLinkIntent, null)
                view.context.startActivity(chooserIntent)
            }
            //Analytics
            val appEvents = AppEvents()
            appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Banner click")
            appEvents.url = uri.toString()
            // Stores the record with the pager container's context rather than the clicked view's.
            PushEventInDB.getInstance().insertInDB(group.context, appEvents)
        }
    }
}
