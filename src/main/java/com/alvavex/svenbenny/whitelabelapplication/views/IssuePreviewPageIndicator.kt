/*
 * Draws one circle per page of the attached ViewPager's adapter, filled for the current page and
 * outlined for the rest, and repaints when the pager reports a new selection. Until setViewPager
 * is called, the page count is 0 and nothing is drawn.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * A row of dots under the preview images, one per page, the current page filled.
 */
class IssuePreviewPageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var mViewPager: ViewPager? = null
    private var mCurrentPage = 0
    /**
     * Example: at density 2 the radius is 8 px and the outline is 8 / 3 ≈ 2.67 px wide.
     */
    private val mRadius = 4 * resources.displayMetrics.density
    private val mFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val mPageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            mCurrentPage = position
            invalidate()
        }
    }

    init {
        mFillPaint.style = Paint.Style.FILL
        mFillPaint.color = 0xFF616161.toInt()
        mStrokePaint.style = Paint.Style.STROKE
        mStrokePaint.strokeWidth = mRadius / 3
        mStrokePaint.color = 0xFF616161.toInt()
    }

    fun setViewPager(viewPager: ViewPager) {
        // Detaches from any previous pager first, so only one pager drives the indicator.
        mViewPager?.removeOnPageChangeListener(mPageListener)
        mViewPager = viewPager
        mCurrentPage = viewPager.currentItem
        viewPager.addOnPageChangeListener(mPageListener)
        requestLayout()
        invalidate()
    }

    private val pageCount: Int
        get() = mViewPager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = pageCount
        // Each dot is 2 radii wide with one radius between dots, plus 1 px. For example, 3 pages
        // at radius 8 with no padding want 48 + 16 + 1 = 65 px.
        val wanted = (paddingLeft + paddingRight + count * 2 * mRadius + (count - 1).coerceAtLeast(0) * mRadius + 1).toInt()
        val height = (paddingTop + paddingBottom + 2 * mRadius + 1).toInt()
        setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = pageCount
        if (count == 0) {
            return
        }
        val step = 3 * mRadius
        val total = count * 2 * mRadius + (count - 1) * mRadius
        var x = (width - total) / 2 + mRadius
        val y = height / 2f
        for (i in 0 until count) {
            // Shrinking the radius by the stroke width keeps the outline, which straddles the
            // circle's path, inside the dot's size.
            canvas.drawCircle(x, y, mRadius - mStrokePaint.strokeWidth, if (i == mCurrentPage) mFillPaint else mStrokePaint)
            x += step
        }
    }
}
