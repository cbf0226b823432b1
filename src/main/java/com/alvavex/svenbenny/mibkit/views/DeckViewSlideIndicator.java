/*
 * Draws a row of circles, one for each page of a bound DeckViewPager, plus a filled circle that
 * marks the current page. Binding through setDeckViewPager makes this view the pager's page-change
 * listener. Each scroll or selection callback updates mCurrentSlide, mPageOffset or mSnapPage,
 * redraws, and is then passed on to mListener. Measuring and drawing share one geometry: each
 * circle takes three radii of length along the row, and mOrientation decides whether the row runs
 * down the view (0) or across it (1).
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;

public class DeckViewSlideIndicator extends View implements ViewPager.OnPageChangeListener {

    public static final String LOG_TAG = DeckViewSlideIndicator.class.getSimpleName();

    /**
     * Circle radius in pixels. It also sets the spacing, because circle centers sit three radii
     * apart.
     */
    public float mRadius;
    public final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Receives each page-change callback after this view has handled it, so other code can still
     * follow the pager while the indicator holds the pager's listener.
     */
    public ViewPager.OnPageChangeListener mListener;
    public int mCurrentSlide = 0;
    public float mPageOffset;
    public int mOrientation;
    /**
     * When true, the filled circle jumps to mSnapPage on selection. When false, it slides with the
     * scroll offset.
     */
    public boolean mSnap;

    public DeckViewPager mDeckViewPager;
    /**
     * Last page reported by onPageSelected. It places the filled circle only in snap mode.
     */
    public int mSnapPage;

    public DeckViewSlideIndicator(Context context) {
        this(context, null);
    }

    public DeckViewSlideIndicator(Context ctx, AttributeSet attrs){
        this(ctx, attrs, 0);
    }

    public DeckViewSlideIndicator(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // Load defaults from resources
        final Resources res = getResources();
        // Resource values are only fallbacks; a matching attribute in the layout or style
        // overrides each of them below.
        final int defaultPageColor = res.getColor(R.color.default_deckViewIndicator_pageColor);
        final int defaultFillColor = res.getColor(R.color.default_deckViewIndicator_fillColor);
        final int defaultOrientation = res.getInteger(R.integer.default_deckViewIndicator_orientation);

        final int defaultStrokeColor = res.getColor(R.color.default_deckViewIndicator_strokeColor);
        final float defaultStrokeWidth = res.getDimension(R.dimen.default_deckViewIndicator_strokeWidth);
        final float defaultRadius = res.getDimension(R.dimen.default_deckViewIndicator_radius);
        final boolean defaultSnap = res.getBoolean(R.bool.default_deckViewIndicator_snap);

        //Retrieve styles attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DeckViewSlideIndicator, defStyle, 0);
        mOrientation = a.getInt(R.styleable.DeckViewSlideIndicator_android_orientation, defaultOrientation);

        //Set the indicator colors
        mPaintPageFill.setStyle(Paint.Style.FILL);
        mPaintPageFill.setColor(a.getColor(R.styleable.DeckViewSlideIndicator_pageColor, defaultPageColor));

        //Set stroke width and color
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.DeckViewSlideIndicator_strokeColor, defaultStrokeColor));
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.DeckViewSlideIndicator_strokeWidth, defaultStrokeWidth));

        //Set indicator paint fill color
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.DeckViewSlideIndicator_fillColor, defaultFillColor));
        mRadius = a.getDimension(R.styleable.DeckViewSlideIndicator_radius, defaultRadius);
        mSnap = a.getBoolean(R.styleable.DeckViewSlideIndicator_snap, defaultSnap);

        //Retrieve the background drawable for the view
        Drawable background = a.getDrawable(R.styleable.DeckViewSlideIndicator_android_background);
        // Only an explicit background attribute replaces the view background, so a missing one
        // leaves the current background in place.
        if(background != null){
            setBackground(background);
        }

        // The TypedArray must be recycled once the last attribute has been read.
        a.recycle();
    }

    /**
     * Returns the length along the row: count + 1 slots of three radii each, plus horizontal
     * padding. For example, with radius 4, five pages and no padding, UNSPECIFIED gives 6 * 4 * 3
     * = 72 pixels, and AT_MOST caps that at the given size. Outside edit mode with no pager bound,
     * the result is 0 unless the mode is EXACTLY.
     */
    private int measureHeight(int heightMeasureSpec){
        float result = 0;
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);

        if(specMode == MeasureSpec.EXACTLY){
            // We were told how large to be, respect that
            result = specSize;
        } else {
            if(isInEditMode()){
                // The layout editor has no pager, so it previews three circles.
                int viewCount = 3;
                // Calculate the length of content
                result = viewCount * mRadius * 3;
                // Add Padding
                result += getPaddingLeft() + getPaddingRight();

                if(specMode == MeasureSpec.AT_MOST){
                    result = Math.min(result, specSize);
                }
            } else if (mDeckViewPager != null) {
                int viewCount = mDeckViewPager.getCount() + 1;
                // Calculate the length of content
                result = viewCount * mRadius * 3;
                // Add Padding
                result += getPaddingLeft() + getPaddingRight();

                if(specMode == MeasureSpec.AT_MOST){
                    result = Math.min(result, specSize);
                }
            }
        }

        return (int) Math.ceil(result);
    }

    /**
     * Returns the thickness across the row: three radii plus vertical padding, e.g. 12 pixels for
     * radius 4 with no padding, capped under AT_MOST.
     */
    private int measureWidth(int measureSpec){
        float result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if(specMode == MeasureSpec.EXACTLY){
            // We were told how large to be, respect that
            result = specSize;
        } else {
            result = mRadius * 3 + getPaddingTop() + getPaddingBottom();
            if(specMode == MeasureSpec.AT_MOST){
                result = Math.min(result, specSize);
            }
        }
        return (int) Math.ceil(result);
    }

    public int getFillColor(){
        return mPaintFill.getColor();
    }

    public int getOrientation(){
        return mOrientation;
    }

    public int getPageColor(){
        return mPaintPageFill.getColor();
    }

    public float getRadius() {
        return mRadius;
    }

    public int getStrokeColor(){
        return mPaintStroke.getColor();
    }

    public float getStrokeWidth(){
        return mPaintStroke.getStrokeWidth();
    }

    public boolean isSnap(){
        return mSnap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager is bound, except in the layout editor.
        if(mDeckViewPager == null && !isInEditMode()){
            return;
        }

        final int count = isInEditMode() ? 3 : mDeckViewPager.getCount();
        // A single page, or none, gets no indicator.
        if (count <= 1){
            return;
        }

        // When the pager has shrunk below the current slide, the selection moves to the last page.
        // setCurrentItem invalidates the view, so the next pass draws with the corrected index.
        if(mCurrentSlide >= count){
            setCurrentItem(count - 1);
            return;
        }

        int paddingLeft = 0;
        int paddingTop = 0;
        // For orientation 0, the along-row start uses the left padding and the cross offset uses
        // the top padding; orientation 1 swaps the two.
        if(mOrientation == 0){
            paddingLeft = getPaddingLeft();
            paddingTop = getPaddingTop();
        } else {
            paddingLeft = getPaddingTop();
            paddingTop = getPaddingLeft();
        }

        // Center-to-center spacing of three radii, which leaves one radius of gap between
        // neighbouring circles.
        final float circleDiameter = mRadius * 3;
        final float top = paddingTop + mRadius;
        float loopLeft = paddingLeft + mRadius;

        // Radius of every circle
        float circleRadius = mRadius;
        // Shrinks the page fill by half the stroke width so it sits inside the outline, e.g.
        // radius 4 with stroke 2 fills a radius of 3.
        if(mPaintStroke.getStrokeWidth() > 0){
            circleRadius -= mPaintStroke.getStrokeWidth() / 2.0F;
        }

        // Draw all the slides as per their size (page fill and stroke)
        for (int iLoop = 0; iLoop < count; iLoop++){
            // Center along the row. With radius 4 and no padding, the centers are at 4, 16 and 28.
            final float x = loopLeft + (iLoop * (circleDiameter));
            // A fully transparent page color skips the fill.
            if(mPaintPageFill.getAlpha() > 0){
                // Orientation 0 puts the row position on the y axis, so the circles stack
                // vertically.
                if(mOrientation == 0){
                    canvas.drawCircle(top, x, circleRadius, mPaintPageFill);
                }else{
                    canvas.drawCircle(x, top, circleRadius, mPaintPageFill);
                }
            }

            // The outline is drawn only when the stroke width is positive, which is exactly when
            // circleRadius was reduced.
            if(circleRadius != mRadius){
                if(mOrientation == 0){
                    canvas.drawCircle(top, x, mRadius, mPaintStroke);
                }else{
                    canvas.drawCircle(x, top, mRadius, mPaintStroke);
                }
            }
        }

        //Draw only the selected slide (this is solid fill)
        float cyPosition = (mSnap ? mSnapPage : mCurrentSlide) * circleDiameter;
        if(!mSnap){
            //Calculate partial offset
            cyPosition += mPageOffset * circleDiameter;
        }
        if(mOrientation == 0){
            canvas.drawCircle(top, loopLeft + cyPosition, mRadius, mPaintFill);
        }else{
            canvas.drawCircle(loopLeft + cyPosition, top, mRadius, mPaintFill);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Orientation 0 measures width as thickness and height as row length; orientation 1 swaps
        // the two helpers.
        int measuredWidth = mOrientation == 0 ? measureWidth(widthMeasureSpec) : measureHeight(widthMeasureSpec);

        setMeasuredDimension(measuredWidth, mOrientation == 0 ? measureHeight(heightMeasureSpec) : measureWidth(heightMeasureSpec));

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Tracks the scroll continuously so the non-snap fill follows the drag.
        mCurrentSlide = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentSlide = position;
        // A selection updates both the scroll position and the snap target.
        mSnapPage = position;
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
        invalidate();
    }

    /**
     * Moves the pager as well as the indicator, and throws if no pager is bound.
     */
    public void setCurrentItem(int item) {
        if (mDeckViewPager == null) {
            throw new IllegalStateException("DeckView has not been bound.");
        }
        mDeckViewPager.setCurrentItem(item);
        mCurrentSlide = item;
        invalidate();
    }

    public void setDeckViewPager(DeckViewPager view) {
        // Rebinding the same pager does nothing, so its listener and current slide are not reset.
        if(mDeckViewPager == view){
            return;
        }
        if(mDeckViewPager != null){
            // Clears the old pager's listener so that pager stops driving this view.
            mDeckViewPager.setOnPageChangeListener(null);
        }
        mDeckViewPager = view;
        mDeckViewPager.setOnPageChangeListener(this);
        // Starts from the new pager's current page rather than the old pager's position.
        mCurrentSlide = mDeckViewPager.getCurrentItem();
        invalidate();
    }

    /**
     * The initial selection is applied after binding, because setCurrentItem needs a bound pager.
     */
    public void setDeckViewPager(DeckViewPager view, int initialSelection){
        setDeckViewPager(view);
        setCurrentItem(initialSelection);
    }

    public void setFillColor(int fillColor){
        mPaintFill.setColor(fillColor);
        invalidate();
    }

    public void setOnPageChangedListener(ViewPager.OnPageChangeListener listener){
        mListener = listener;
    }

    /**
     * Accepts only 0 or 1. Orientation swaps the measured width and height, so it requests a new
     * layout rather than just a redraw.
     */
    public void setOrientation(int orientation) {
        switch(orientation){
            case 0:
            case 1:
                mOrientation = orientation;
                requestLayout();
                break;
            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public void setPageColor(int pageColor){
        mPaintPageFill.setColor(pageColor);
        invalidate();
    }

    public void setRadius(float radius){
        mRadius = radius;
        invalidate();
    }

    public void setSnap(boolean snap){
        mSnap = snap;
        invalidate();
    }

    public void setStrokeColor(int strokeColor){
        mPaintStroke.setColor(strokeColor);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth){
        mPaintStroke.setStrokeWidth(strokeWidth);
        invalidate();
    }

}
