/*
 * A dialog click handler that posts a LoadNewMIBEvent carrying the MIB path given at construction,
 * whichever button was pressed.
 */
package com.alvavex.svenbenny.applib

import android.content.DialogInterface
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import de.greenrobot.event.EventBus

class LoadNewMibClickListener(private val mibPath: String) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val event = LoadNewMIBEvent()
        event.mMIBPath = mibPath
        EventBus.getDefault().post(event)
    }
}
