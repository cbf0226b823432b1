/*
 * Overrides measuring so the view takes the full width offered and a height scaled by the
 * drawable's intrinsic aspect ratio. Without a drawable or an intrinsic size, ImageView measures
 * normally.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An image view (banners) whose height follows its width in the proportions of the image shown.
 */
class ProportionalImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    init {
        scaleType = ScaleType.FIT_CENTER
        adjustViewBounds = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = drawable
        if (d != null && d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Integer division truncates: width 1080 with a 600×200 image gives 1080 * 200 / 600 =
            // 360. The height spec is ignored.
            val height = width * d.intrinsicHeight / d.intrinsicWidth
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
