/*
 * Check box drawn as a star outline that is filled when checked and stretched to fit inside the
 * view's padding. On each size change, ten points given as fractions of a square are scaled into
 * reusable PointF objects. They are joined into one closed path, which onDraw strokes and, when
 * checked, fills. Colors come from the FavoriteStarColor attributes with resource defaults, or
 * fixed preview colors in the layout editor.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.widget.CheckBox

import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * Scalable favorite star
 */
class FavoriteStarView : CheckBox {

    companion object {
        private val LOG_TAG = FavoriteStarView::class.java.simpleName
    }

    /**
     * Fractions of width and height, starting at the top tip and alternating outer tips and inner
     * corners; this order is the order in which the path is drawn.
     */
    private val mPoints = arrayOf(
            PointF(0.5f, 0.0f), PointF(0.63f, 0.36f), PointF(1.0f, 0.4f), PointF(0.71f, 0.65f), PointF(0.79f, 1.0f),
            PointF(0.5f, 0.76f), PointF(0.22f, 1.0f), PointF(0.32f, 0.65f), PointF(0.0f, 0.4f), PointF(0.36f, 0.36f))

    /**
     * Filled once in the constructor and overwritten in place on each size change, so layout
     * creates no new points.
     */
    private val mScaledPoints = arrayOfNulls<PointF>(mPoints.size)
    private val mOutlinePaint: Paint
    private val mFillPaint: Paint
    private val mPath: Path

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
            : super(context, attrs, defStyle) {

        mOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPath = Path()

        if (isInEditMode) {
            // Preview colors for the layout editor
            mOutlinePaint.color = Color.LTGRAY
            mFillPaint.color = Color.BLUE
        } else {
            val fillColor = resources.getColor(R.color.default_favoritestarcolor_fillColor)
            val outlineColor = resources.getColor(R.color.default_favoritestarcolor_outlineColor)

            // Load attributes
            val styledAttributes = context.obtainStyledAttributes(
                    attrs, R.styleable.FavoriteStarColor, defStyle, 0)

            // Indexes 0 and 1 follow the attribute order in the FavoriteStarColor styleable: fill
            // first, then outline.
            mFillPaint.color = styledAttributes.getColor(0, fillColor)
            mOutlinePaint.color = styledAttributes.getColor(1, outlineColor)

            styledAttributes.recycle()
        }

        mOutlinePaint.style = Paint.Style.STROKE
        mOutlinePaint.strokeWidth = 1.toFloat()

        mFillPaint.style = Paint.Style.FILL

        for (i in mScaledPoints.indices) {
            mScaledPoints[i] = PointF()
        }

        // Clears the will-not-draw flag so onDraw is not skipped.
        setWillNotDraw(false)
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The path stays empty until the first onSizeChanged, so no star appears before layout.
        // The fill is drawn after the outline and covers its inner half.
        canvas.drawPath(mPath, mOutlinePaint)

        if (isChecked) {
            canvas.drawPath(mPath, mFillPaint)
        }
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        for (i in mPoints.indices) {
            val point = mScaledPoints[i]
            // Example: w = 100 with 10 px padding on each side gives x = 80 × 0.63 + 10 = 60.4 for
            // the second point.
            point!!.set((w - paddingLeft - paddingRight).toFloat() * mPoints[i].x + paddingLeft,
                    (h - paddingTop - paddingBottom).toFloat() * mPoints[i].y + paddingTop)
        }

        mPath.reset()
        mPath.moveTo(mScaledPoints[0]!!.x, mScaledPoints[0]!!.y)

        for (i in 1..mScaledPoints.size - 1) {
            mPath.lineTo(mScaledPoints[i]!!.x, mScaledPoints[i]!!.y)
        }

        mPath.close()
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        // postInvalidate forces a redraw so the fill appears or disappears, and it can be called
        // from any thread.
        postInvalidate()
    }

    override fun toggle() {
        super.toggle()
        postInvalidate()
    }

}
