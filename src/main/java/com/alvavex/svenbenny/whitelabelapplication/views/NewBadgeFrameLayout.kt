/*
 * Custom-draws a ribbon badge on a frame layout. The init block builds four paints, three reusable
 * paths and a 3dp margin, and onDraw rebuilds the ribbon from the current width and height each
 * time it draws. The ribbon is a band across the top-right corner, with small triangles at both
 * ends, a half-transparent shadow line and the label laid along its middle. Children are
 * dispatched after onDraw, so child views paint over the badge.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import com.alvavex.svenbenny.whitelabelapplication.R
import java.util.Locale

/**
 * Frame layout that draws a diagonal "new" ribbon in its top right corner.
 */
class NewBadgeFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle) {
    /**
     * Paints and paths are created once in init and reused by every onDraw call, so drawing
     * allocates no new objects.
     */
    private val mBadgePaint: Paint
    private val mTrianglePaint: Paint
    private val mShadowPaint: Paint
    private val mTextPaint: Paint
    private val mBadgePath: Path
    private val mTrianglePath: Path
    private val mTextPath: Path
    private val mScaledMargin: Float

    private var mNewString: String? = null

    init {
        isInEditMode
        // ViewGroups skip onDraw by default; without this the badge would never be drawn.
        setWillNotDraw(false)

        mBadgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mBadgePaint.setAntiAlias(true)
        mBadgePaint.setColor(getResources().getColor(R.color.brand_color))

        mTrianglePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTrianglePaint.setAntiAlias(true)
        mTrianglePaint.setColor(-0x1000000)

        mShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mShadowPaint.setAntiAlias(true)
        mShadowPaint.setColor(Color.argb(128, 0, 0, 0))

        mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTextPaint.setAntiAlias(true)
        mTextPaint.setColor(Color.argb(255, 255, 255, 255))

        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12F, getResources().getDisplayMetrics()))
        mTextPaint.setTypeface(Typeface.SANS_SERIF)
        mTextPaint.setTextAlign(Paint.Align.CENTER)

        // render in a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE, mTextPaint)

        mBadgePath = Path()
        mTrianglePath = Path()
        mTextPath = Path()

        mNewString = if (getResources().getString(R.string.new_issue_string) !=
            null) getResources().getString(R.string.new_issue_string) else "new"

        // Three dp in pixels, used both as the size of each end triangle and as the inset of the
        // shadow line and text path.
        mScaledMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3F, getResources().getDisplayMetrics())
    }

    override fun onDraw(canvas: Canvas) {
        // Ribbon corners scale with the view; for a 200x100 px view, left is 116, right 164, top
        // 13 and bottom 31.
        val left: Float = getWidth() * 0.58f
        val right: Float = getWidth() * 0.82f
        val top: Float = getHeight() * 0.13f
        val bottom: Float = getHeight() * 0.31f
        // main shape
        mBadgePath.moveTo(left, 0f)
        mBadgePath.lineTo(right, 0f)
        mBadgePath.lineTo(getWidth().toFloat(), top)
        mBadgePath.lineTo(getWidth().toFloat(), bottom)
        mBadgePath.close()
        canvas.drawPath(mBadgePath, mBadgePaint)
        // Reset after drawing so the next onDraw starts from an empty path instead of appending a
        // second outline.
        mBadgePath.reset()

        // left cap
        mTrianglePath.reset()
        mTrianglePath.moveTo(left, 0f)
        mTrianglePath.rLineTo(0f, mScaledMargin)
        mTrianglePath.rLineTo(mScaledMargin, 0f)
        mTrianglePath.close()
        canvas.drawPath(mTrianglePath, mTrianglePaint)

        // right cap
        mTrianglePath.reset()
        mTrianglePath.moveTo(getWidth().toFloat(), bottom)
        mTrianglePath.rLineTo(-mScaledMargin, 0f)
        mTrianglePath.rLineTo(0f, -mScaledMargin)
        mTrianglePath.close()
        canvas.drawPath(mTrianglePath, mTrianglePaint)

        // shadow
        canvas.drawLine(left + mScaledMargin, mScaledMargin, getWidth() - mScaledMargin,
            bottom - mScaledMargin, mShadowPaint)

        // text
        mTextPath.reset()
        // Text runs from the middle of the ribbon's top edge to the middle of its right edge, each
        // inset by the margin; in the 200x100 example, from (140, margin) to (200 minus margin,
        // 22).
        mTextPath.moveTo(right - (right - left) / 2f, mScaledMargin)
        mTextPath.lineTo(getWidth() - mScaledMargin, bottom - (bottom - top) / 2f)
        // A vertical offset of minus half of descent plus ascent centers the glyphs on the path
        // line instead of resting them on it.
        canvas.drawTextOnPath(mNewString!!.uppercase(Locale.getDefault()), mTextPath, 0f, -(mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint)
        super.onDraw(canvas)
    }
}
