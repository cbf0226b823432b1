/*
 * Button that takes the rounded brand-color drawable as its background when the
 * enable_material_design_ui boolean resource is true, and otherwise keeps its theme background.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.alvavex.svenbenny.whitelabelapplication.R

class AlvaVexSubscribeButton : AppCompatButton {
    constructor(context: Context) : super(context) {
        decideView(context)
    }

    /**
     * Runs last in every constructor, after super has read attributes and style, so the drawable
     * overrides a background set in layout XML.
     */
    internal fun decideView(context: Context) {
        // apply styles
        if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
            background = ContextCompat.getDrawable(context, R.drawable.button_brand_color_rounded)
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
