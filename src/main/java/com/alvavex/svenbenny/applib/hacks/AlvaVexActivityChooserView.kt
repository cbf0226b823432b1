/*
 * Shows the share targets of an AlvaVexActivityChooserModel as two buttons in a row.
 * setActivityChooserModel sets the icon of the first target; either button then launches through
 * the model's chooseActivity, and after each launch the icon is refreshed, since the use counts
 * may have changed which target comes first.
 */
package com.alvavex.svenbenny.applib.hacks

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.core.view.ActionProvider

/**
 * Action view of AlvaVexShareActionProvider: a button for the most used share target and an
 * overflow button that lists every target of the AlvaVexActivityChooserModel.
 */
class AlvaVexActivityChooserView(context: Context) : LinearLayout(context) {

    private var mDataModel: AlvaVexActivityChooserModel? = null
    private var mProvider: ActionProvider? = null
    private val mDefaultActivityButton = ImageButton(context)
    private val mExpandActivityOverflowButton = ImageButton(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Color 0 makes both button backgrounds transparent.
        mDefaultActivityButton.setBackgroundColor(0)
        mExpandActivityOverflowButton.setBackgroundColor(0)
        // Hidden until a model with at least one target is set.
        mDefaultActivityButton.visibility = GONE
        addView(mDefaultActivityButton)
        addView(mExpandActivityOverflowButton)
        // Index 0 is the model's defaultActivity, the most used target.
        mDefaultActivityButton.setOnClickListener { launch(0) }
        mExpandActivityOverflowButton.setOnClickListener { showPopup() }
    }

    fun setActivityChooserModel(dataModel: AlvaVexActivityChooserModel) {
        mDataModel = dataModel
        updateDefaultActivityButton()
    }

    fun setProvider(provider: ActionProvider) {
        mProvider = provider
    }

    fun setExpandActivityOverflowButtonDrawable(drawable: Drawable?) {
        mExpandActivityOverflowButton.setImageDrawable(drawable)
    }

    fun setExpandActivityOverflowButtonContentDescription(resourceId: Int) {
        mExpandActivityOverflowButton.contentDescription = context.getString(resourceId)
    }

    fun setDefaultActionButtonContentDescription(resourceId: Int) {
        mDefaultActivityButton.contentDescription = context.getString(resourceId)
    }

    private fun updateDefaultActivityButton() {
        val activity = mDataModel?.defaultActivity
        if (activity != null) {
            // The icon is loaded again on every update, so it follows a change of the first
            // target.
            mDefaultActivityButton.setImageDrawable(activity.loadIcon(context.packageManager))
            mDefaultActivityButton.visibility = VISIBLE
        } else {
            mDefaultActivityButton.visibility = GONE
        }
    }

    private fun showPopup() {
        val dataModel = mDataModel ?: return
        val popup = PopupMenu(context, mExpandActivityOverflowButton)
        val packageManager = context.packageManager
        for (i in 0 until dataModel.activityCount) {
            // Item id and order are both the model index, so a tap maps straight back to
            // chooseActivity; the labels are read when the popup opens.
            popup.menu.add(0, i, i, dataModel.getActivity(i).loadLabel(packageManager))
        }
        popup.setOnMenuItemClickListener { item ->
            launch(item.itemId)
            true
        }
        popup.show()
    }

    private fun launch(index: Int) {
        val dataModel = mDataModel ?: return
        val launchIntent = dataModel.chooseActivity(index)
        if (launchIntent != null) {
            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET adds a flag to the intent the model returned;
            // null means the listener handled the launch or the index was invalid.
            launchIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
            context.startActivity(launchIntent)
        }
        // Runs even when nothing launched, so the button always matches the current order.
        updateDefaultActivityButton()
    }
}
