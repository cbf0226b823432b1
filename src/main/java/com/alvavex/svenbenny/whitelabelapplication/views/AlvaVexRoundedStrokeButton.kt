/*
 * Button that always turns off all-caps text and, when the enable_material_design_ui boolean
 * resource is true, uses the rounded border drawable as its background.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.alvavex.svenbenny.whitelabelapplication.R

class AlvaVexRoundedStrokeButton : AppCompatButton {
    constructor(context: Context) : super(context) {
        decideView(context)
    }

    /**
     * Called at the end of every constructor, after super has applied XML attributes, so these
     * settings override a textAllCaps or background given in layout or style.
     */
    internal fun decideView(context: Context) {
        isAllCaps = false
        if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
            background = ContextCompat.getDrawable(context, R.drawable.border_button_background_rounded)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context, attrs
    ) {
        decideView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        decideView(context)
    }
}
