/*
 * Draws one rounded rectangle per ViewPager page, with the current page in its own paint, optional
 * outlines, per-page heights and an optional fade-out. The constructor reads styled attributes and
 * falls back to resource defaults. setViewPager binds a pager and registers this view as its
 * page-change listener; the page callbacks then update mCurrentPage, request redraws and drive
 * mFadeRunnable, which lowers the alpha of all four paints step by step. onMeasure sizes the view
 * from the page count, widths, gaps and outline thicknesses, and onDraw lays the rectangles out
 * from the left edge or around the current page. Only mCurrentPage is kept in the saved instance
 * state.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Draws a bar with rectangles of various heights for the amount of {@link ViewPager} pages.
 * The current page is drawn in its own color and rectangles can have outlines of different thickness.
 */
public class RectPageIndicator extends View implements PageIndicator {

    /**
     * Milliseconds between two fade steps; it is both the repost delay in mFadeRunnable and the
     * divisor used to turn mFadeLength into a per-step alpha decrement.
     */
    public static final int sFadeFrameTime = 30;

    /**
     * Fill paint for pages other than the current one; its alpha is lowered by the fade and
     * restored from mDefaultAlphaUnselected.
     */
    public final Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mPaintUnselectedOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mPaintSelectedOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ViewPager mViewPager;
    public ViewPager.OnPageChangeListener mListener;

    public int mFadeLength;
    public int mFadeDelay;
    public boolean mFades;
    public boolean mCentered;
    public boolean mStaticIndicator;
    public boolean mAutoScale;
    /**
     * Alpha subtracted from each paint per fade step, derived in setFadeLength.
     */
    public int mFadeBy;

    public int mCurrentPage;
    /**
     * Alphas of the four paints as set by the styled colors in the constructor, restored whenever
     * fading stops or the pager starts moving.
     */
    public int mDefaultAlphaUnselected;
    public int mDefaultAlphaSelected;
    public int mDefaultAlphaUnselectedOutline;
    public int mDefaultAlphaSelectedOutline;
    public int mRectWidth;
    public int mGapWidth;
    /**
     * One drawable is shared by every fill rectangle; onDraw swaps its paint between the selected
     * and unselected paints instead of keeping a drawable per page.
     */
    public ShapeDrawable mDrawable;
    public ShapeDrawable mSelectedOutlineDrawable;
    public ShapeDrawable mUnselectedOutlineDrawable;
    public float mSelectedOutlineThickness;
    public float mUnselectedOutlineThickness;
    public int mMaxRectHeight;
    public int mMinRectHeight;
    /**
     * Heights in pixels after scaling by setRectHeights; null until heights are given, in which
     * case every page is drawn at mMinRectHeight.
     */
    public ArrayList<Float> mRectHeights;

    public RectPageIndicator(Context context) {
        this(context, null);
    }

    public RectPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //Load defaults from resources
        final Resources res = getResources();
        final float defaultCornerRadius = res.getDimension(R.dimen.default_rectPageIndicator_cornerRadius);
        final boolean defaultFades = res.getBoolean(R.bool.default_rectPageIndicator_fades);
        final int defaultFadeLength = res.getInteger(R.integer.default_rectPageIndicator_fadeLength);
        final int defaultFadeDelay = res.getInteger(R.integer.default_rectPageIndicator_fadeDelay);
        final float defaultWidth = res.getDimension(R.dimen.default_rectPageIndicator_rectWidth);
        final float defaultGap = res.getDimension(R.dimen.default_rectPageIndicator_gapWidth);
        final boolean defaultCentered = res.getBoolean(R.bool.default_rectPageIndicator_centered);
        final boolean defaultStaticCurrentPage = res.getBoolean(R.bool.default_rectPageIndicator_staticCurrentPageIndicator);
        final boolean defaultAutoScale = res.getBoolean(R.bool.default_rectPageIndicator_autoScale);
        final int defaultUnselectedColor = res.getColor(R.color.default_rectPageIndicator_unselectedColor);
        final int defaultSelectedColor = res.getColor(R.color.default_rectPageIndicator_selectedColor);
        final int defaultUnselectedOutlineColor = res.getColor(R.color.default_rectPageIndicator_unselectedOutlineColor);
        final int defaultSelectedOutlineColor = res.getColor(R.color.default_rectPageIndicator_selectedOutlineColor);
        final float defaultMaxRectHeight = res.getDimension(R.dimen.default_rectPageIndicator_maxRectHeight);
        final float defaultMinRectHeight = res.getDimension(R.dimen.default_rectPageIndicator_minRectHeight);

        //Retrieve styles attributes
        final TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.RectPageIndicator, defStyle, 0);
        final float cornerRadius = attrArray.getDimension(R.styleable.RectPageIndicator_cornerRadius, defaultCornerRadius);
        // RoundRectShape expects eight radii, an x and y pair for each of the four corners, so
        // every corner gets the same radius.
        float radii[] = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
        mDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        mSelectedOutlineThickness = attrArray.getDimension(R.styleable.RectPageIndicator_selectedOutlineThickness, 0);
        // The inner RectF insets the shape by the thickness on each side, which turns the rounded
        // rectangle into a ring of that width; the inner corners reuse the outer radii.
        mSelectedOutlineDrawable = new ShapeDrawable(new RoundRectShape(radii, new RectF(mSelectedOutlineThickness, mSelectedOutlineThickness, mSelectedOutlineThickness, mSelectedOutlineThickness),radii));
        mUnselectedOutlineThickness = attrArray.getDimension(R.styleable.RectPageIndicator_unselectedOutlineThickness,0);
        mUnselectedOutlineDrawable = new ShapeDrawable(new RoundRectShape(radii, new RectF(mUnselectedOutlineThickness, mUnselectedOutlineThickness, mUnselectedOutlineThickness, mUnselectedOutlineThickness),radii));
        // setFades and setFadeLength run their side effects here too: enabling fading posts
        // mFadeRunnable, and the fade length sets mFadeBy.
        setFades(attrArray.getBoolean(R.styleable.RectPageIndicator_fades, defaultFades));
        setFadeLength(attrArray.getInteger(R.styleable.RectPageIndicator_fadeLength, defaultFadeLength));
        mFadeDelay = attrArray.getInteger(R.styleable.RectPageIndicator_fadeDelay, defaultFadeDelay);
        final float rectWidth = attrArray.getDimension(R.styleable.RectPageIndicator_rectWidth, defaultWidth);
        final float gapWidth = attrArray.getDimension(R.styleable.RectPageIndicator_gapWidth, defaultGap);
        mCentered = attrArray.getBoolean(R.styleable.RectPageIndicator_centered,defaultCentered);
        mStaticIndicator = attrArray.getBoolean(R.styleable.RectPageIndicator_staticCurrentPageIndicator, defaultStaticCurrentPage);
        mAutoScale = attrArray.getBoolean(R.styleable.RectPageIndicator_autoScale, defaultAutoScale);
        mPaintUnselected.setColor(attrArray.getColor(R.styleable.RectPageIndicator_unselectedColor, defaultUnselectedColor));
        mPaintSelected.setColor(attrArray.getColor(R.styleable.RectPageIndicator_selectedColor, defaultSelectedColor));
        // The alpha is captured right after the color is applied, so a color with its own
        // transparency keeps it as the value the fade returns to.
        mDefaultAlphaUnselected = mPaintUnselected.getAlpha();
        mDefaultAlphaSelected = mPaintSelected.getAlpha();
        mPaintUnselectedOutline.setColor(attrArray.getColor(R.styleable.RectPageIndicator_unselectedOutlineColor, defaultUnselectedOutlineColor));
        mPaintSelectedOutline.setColor(attrArray.getColor(R.styleable.RectPageIndicator_selectedOutlineColor, defaultSelectedOutlineColor));
        mDefaultAlphaUnselectedOutline = mPaintUnselectedOutline.getAlpha();
        mDefaultAlphaSelectedOutline = mPaintSelectedOutline.getAlpha();
        mSelectedOutlineDrawable.getPaint().set(mPaintUnselectedOutline);
        mUnselectedOutlineDrawable.getPaint().set(mPaintSelectedOutline);
        final float maxRectHeight = attrArray.getDimension(R.styleable.RectPageIndicator_maxRectHeight, defaultMaxRectHeight);
        final float minRectHeight = attrArray.getDimension(R.styleable.RectPageIndicator_minRectHeight, defaultMinRectHeight);
        // Heights start unset so onDraw draws every page at mMinRectHeight until setRectHeights is
        // called.
        mRectHeights = null;

        // The layout editor has no pager, so sample heights and a middle current page are set up
        // for a preview; onDraw uses seven pages in that mode.
        if (isInEditMode()) {
            ArrayList<Float> testHeights = new ArrayList<Float>(Arrays.asList(new Float[]{10f,20f,15f,12f,10f,20f,19f}));
            setRectHeights(testHeights);
            mCurrentPage = mRectHeights.size() / 2;
        }
        // Width, gap and heights are already pixel values and are stored as whole pixels,
        // truncating any fraction.
        mRectWidth = (int) rectWidth;
        // These casts truncate, so a 10.7 px gap becomes 10 px.
        mGapWidth = (int) gapWidth;
        mMaxRectHeight = (int) maxRectHeight;
        mMinRectHeight = (int) minRectHeight;


        // The TypedArray must be recycled once all attributes are read; no attribute can be read
        // from it afterwards.
        attrArray.recycle();
    }

    public void setAutoScale(boolean autoScale){
        mAutoScale = autoScale;
    }

    public boolean getAutoScale(){
        return mAutoScale;
    }

    public void setFadeDelay(int fadeDelay) {
        mFadeDelay = fadeDelay;
    }

    public int getFadeDelay() {
        return mFadeDelay;
    }

    public void setFadeLength(int fadeLength) {
        mFadeLength = fadeLength;
        // Integer division: a length of 500 ms gives 500 / 30 = 16 steps and 255 / 16 = 15 alpha
        // per step, so a fully opaque paint reaches zero after 17 steps. A length under 30 makes
        // the divisor zero and throws ArithmeticException.
        mFadeBy = 255 / (mFadeLength / sFadeFrameTime);
    }

    public int getFadeLength() {
        return mFadeLength;
    }

    public void setFades(boolean fades) {
        // Only a change is acted on, so enabling twice does not post the runnable twice.
        if (fades != mFades) {
            mFades = fades;
            if (fades) {
                post(mFadeRunnable);
            } else {
                // Cancelling the pending step before resetting alphas keeps a queued step from
                // dimming the paints again.
                removeCallbacks(mFadeRunnable);
                mPaintSelected.setAlpha(mDefaultAlphaSelected);
                mPaintUnselected.setAlpha(mDefaultAlphaUnselected);
                mPaintSelectedOutline.setAlpha(mDefaultAlphaSelectedOutline);
                mPaintUnselectedOutline.setAlpha(mDefaultAlphaUnselectedOutline);
                invalidate();
            }
        }
    }

    public boolean getFades() {
        return mFades;
    }

    public void setRectWidth(int rectWidth) {
        mRectWidth = rectWidth;
        invalidate();
    }

    public int getRectWidth() {
        return mRectWidth;
    }

    public void setGapWidth(int gapWidth) {
        mGapWidth = gapWidth;
        invalidate();
    }

    public int getGapWidth() {
        return mGapWidth;
    }

    public void setMaxRectHeight(int height){
        mMaxRectHeight = height;
        invalidate();
    }
    public void setMinRectHeight(int height){
        mMinRectHeight = height;
        invalidate();
    }

    /**
     * The list is copied, then each value is divided by the largest value and multiplied by
     * mMaxRectHeight, with mMinRectHeight as a floor. Example: values 10, 20, 15 with max 40 and
     * min 25 give 20 raised to 25, then 40 and 30. The scaling uses the limits at call time; a
     * later setMaxRectHeight or setMinRectHeight does not rescale stored heights.
     */
    public void setRectHeights(ArrayList<Float> values){
        float max = 0;
        mRectHeights = new ArrayList<Float>(values);
        for (Float value: mRectHeights){
            if (value > max){
                max = value;
            }
        }
        for (int i = 0, size = mRectHeights.size(); i < size; i++){
            float newHeight = (mRectHeights.get(i) / max) * mMaxRectHeight;
            if (newHeight < mMinRectHeight){
                newHeight = mMinRectHeight;
            }
            mRectHeights.set(i, newHeight);
        }
        invalidate();
    }

    public boolean isCentered() {
        return mCentered;
    }

    public void setCentered(boolean centered) {
        mCentered = centered;
        invalidate();
    }

    public boolean getStaticCurrentPageIndicator() {
        return mStaticIndicator;
    }

    public void setStaticCurrentPageIndicator(boolean staticCurrentPage) {
        // No invalidate here, so the new mode is seen at the next redraw.
        mStaticIndicator = staticCurrentPage;
    }

    public int getUnselectedColor() {
        return mPaintUnselected.getColor();
    }

    public void setUnselectedColor(int unselectedColor) {
        mPaintUnselected.setColor(unselectedColor);
        invalidate();
    }

    public int getSelectedColor() {
        return mPaintSelected.getColor();
    }

    public void setSelectedColor(int selectedColor) {
        mPaintSelected.setColor(selectedColor);
        invalidate();
    }

    public int getSelectedOutlineColor() {return  mPaintSelectedOutline.getColor();}

    public void setSelectedOutlineColor(int color){
        // The outline color setters do not invalidate; the change shows at the next redraw.
        mPaintSelectedOutline.setColor(color);
    }

    public void setUnselectedOutlineColor(int color){
        mPaintUnselectedOutline.setColor(color);
    }


    @Override
    public void setCurrentItem(int item) {
        // Page changes go through the bound pager, so this throws until setViewPager has been
        // called.
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        // mCurrentPage is set directly as well, so the indicator updates even before the pager
        // reports onPageSelected.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Rebinding the same pager returns early and leaves its listener as is.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            //Clear us from the old pager.
            mViewPager.setOnPageChangeListener(null);
        }
        // An adapter is required because measuring and drawing read the page count from it.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        // ViewPager keeps a single listener through this setter, so any listener set on the pager
        // before is replaced; other code can still receive events through this view's
        // setOnPageChangeListener.
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
        // Starting the fade is posted so it runs after the bind and the invalidate above have been
        // handled.
        post(new Runnable() {
            @Override
            public void run() {
                if (mFades) {
                    post(mFadeRunnable);
                }
            }
        });
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        // The pager is bound first because setCurrentItem throws without one.
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // Only a redraw is requested; width is not remeasured when the page count changes.
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mFades) {
            // Any movement shows the indicator at full alpha at once; when the pager reports a
            // zero pixel offset, the fade is scheduled after mFadeDelay.
            if (positionOffsetPixels != 0) {
                //Reset in case we were at the 0PXs position
                removeCallbacks(mFadeRunnable);
                mPaintSelected.setAlpha(mDefaultAlphaSelected);
                mPaintUnselected.setAlpha(mDefaultAlphaUnselected);
                mPaintSelectedOutline.setAlpha(mDefaultAlphaSelectedOutline);
                mPaintUnselectedOutline.setAlpha(mDefaultAlphaUnselectedOutline);
                invalidate();
            } else {
                postDelayed(mFadeRunnable, mFadeDelay);
            }
        }
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        // Runs one fade step at once; if any alpha remains above zero, the runnable then keeps
        // reposting itself.
        mFadeRunnable.run();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    public final Runnable mFadeRunnable = new Runnable() {
        @Override
        public void run() {
            // A step still queued after fading was turned off stops here without changing any
            // alpha.
            if (!mFades) {
                return;
            }
            int alphaSelected = mPaintSelected.getAlpha() - mFadeBy;
            int alphaUnselected = mPaintUnselected.getAlpha() - mFadeBy;
            int alphaSelectedOutline = mPaintSelectedOutline.getAlpha() - mFadeBy;
            int alphaUnselectedOutline = mPaintUnselectedOutline.getAlpha() - mFadeBy;
            // Each alpha is clamped at zero because Paint alpha must not go below 0.
            alphaSelected = (alphaSelected > 0) ? alphaSelected : 0;
            alphaUnselected = (alphaUnselected > 0) ? alphaUnselected : 0;
            alphaSelectedOutline = (alphaSelectedOutline > 0) ? alphaSelectedOutline : 0;
            alphaUnselectedOutline = (alphaUnselectedOutline > 0) ? alphaUnselectedOutline : 0;
            mPaintSelected.setAlpha(alphaSelected);
            mPaintUnselected.setAlpha(alphaUnselected);
            mPaintSelectedOutline.setAlpha(alphaSelectedOutline);
            mPaintUnselectedOutline.setAlpha(alphaUnselectedOutline);
            invalidate();
            // The runnable reposts itself every sFadeFrameTime ms until all four alphas reach
            // zero.
            if (alphaSelected > 0 || alphaUnselected > 0 || alphaUnselectedOutline > 0 || alphaSelectedOutline > 0) {
                postDelayed(this, sFadeFrameTime);
            }
        }
    };

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        float result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Without a pager there is no page count, so the spec size is used even in AT_MOST or
        // UNSPECIFIED mode.
        if ((specMode == MeasureSpec.EXACTLY) || (mViewPager == null)) {
            //We were told how big to be
            result = specSize;
        } else {
            //One selected rectangle, the others unselected, plus the gaps between them
            final int count = mViewPager.getAdapter().getCount();
            // Each unselected page adds its width plus two unselected outlines, the selected page
            // adds its width plus two selected outlines, and gaps sit between pages. Example: 5
            // pages, width 10, gap 4, outlines 1 and 2, no padding: 4 × 12 + 14 + 4 × 4 = 78.
            result = getPaddingLeft() + getPaddingRight() + (count - 1) * (mRectWidth + mUnselectedOutlineThickness * 2)
                    + ((mRectWidth + mSelectedOutlineThickness * 2 ) + ((count - 1) * mGapWidth));
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        // Rounding up keeps fractional outline thickness from clipping the last pixel.
        return (int) Math.ceil(result);
    }

    /**
     * Determines the height of this view via largest rectangle and maximum possible rectangle outline height
     * @param measureSpec A measureSPec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        float result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Measure the height
            result = getPaddingTop() + ((Math.max(mSelectedOutlineThickness,mUnselectedOutlineThickness) * 2) + mMaxRectHeight) + getPaddingBottom();
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return (int) Math.ceil(result);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState below.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mCurrentPage = savedState.currentPage;
        // Layout is requested, not just a redraw, so the restored page is shown after the view is
        // laid out again.
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPage = mCurrentPage;
        return savedState;
    }

    public static class SavedState extends BaseSavedState {
        public int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written after the parent's state and must be read back in the same order
            // in the Parcel constructor.
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }

        /**
         * Android finds this creator by the name CREATOR when it rebuilds the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Seven pages are drawn in the layout editor preview, matching the sample heights from the
        // constructor.
        int count = 7;
        if (mViewPager != null) {
            count = mViewPager.getAdapter().getCount();
        } else if (!isInEditMode()) {
            return;
        }

        if (count == 0) {
            return;
        }

        // A current page past the end, for example after the adapter shrank, is moved to the last
        // page; that call requests another redraw, so this pass draws nothing.
        if (mCurrentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }
        final int containerWidth = getWidth();
        int totalRectWidth = mRectWidth + mGapWidth;
        int natRectWidth = mRectWidth;
        int natGapWidth = mGapWidth;
        int totalWidth = totalRectWidth * count;
        float scale = 1.0f;
        // Auto scaling shrinks width and gap by the same factor when the full row does not fit.
        // Example: 8 pages of width 40 and gap 10 in a 300 px view: 400 > 300, scale 0.75, width
        // 30, gap 7 after truncation, step 37.
        if (mAutoScale && totalWidth > containerWidth){
            scale = (float)containerWidth / totalWidth;
            totalRectWidth = (int)(mRectWidth * scale);
            natRectWidth = totalRectWidth;
            natGapWidth = (int)(natGapWidth * scale);
            totalRectWidth += natGapWidth;
        }

        // The trailing gap after the last page is left out, so with the numbers above the row is 8
        // × 37 − 7 = 289 px.
        final int totalRectsWidth = count * totalRectWidth - natGapWidth;

        //Apply padding to our base y position and starting x pos
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // In static mode the current page sits at the start offset, so centering places that one
        // rectangle in the middle; otherwise the whole row is centered.
        if (mCentered && mStaticIndicator){
            paddingLeft += ((containerWidth - paddingLeft - paddingRight) / 2) - (natRectWidth / 2);
        } else if (mCentered){
            paddingLeft += ((containerWidth - paddingLeft - paddingRight) / 2) - (totalRectsWidth / 2);
        }

        final int pageHeight = (getHeight() - paddingTop - paddingBottom);
        // A band of mMaxRectHeight is centered vertically, and every rectangle starts at its top,
        // so shorter rectangles hang from the same top line.
        final int basePaddingTop = paddingTop + pageHeight / 2 - mMaxRectHeight / 2;
        //Paint currently selected and not selected rectangles
        Paint drawPaint = mDrawable.getPaint();
        drawPaint.set(mPaintUnselected);
        if (mUnselectedOutlineThickness > 0) {
            // The unselected outline paint is copied once per draw so it picks up the current fade
            // alpha.
            mUnselectedOutlineDrawable.getPaint().set(mPaintUnselectedOutline);
        }
        boolean selected = false;
        // Pages beyond the list's length, or every page while no heights are set, are drawn at
        // mMinRectHeight.
        for (int i = 0, mRectHeightsSize = mRectHeights == null ? 0 : mRectHeights.size(); i < count; i++) {
            final int left;
            if (mStaticIndicator){
                // In static mode pages are placed relative to the current page, so pages before it
                // get negative offsets and move off to the left.
                left = (i - mCurrentPage) * totalRectWidth;
            } else {
                left = i * totalRectWidth;
            }
            final int paddedLeft = (left + paddingLeft);
            final int right = paddedLeft + natRectWidth;
            final int top = basePaddingTop;
            final int bottom;
            if (i < mRectHeightsSize) {
                bottom = mRectHeights.get(i).intValue() + basePaddingTop;
            } else {
                bottom = basePaddingTop + mMinRectHeight;
            }

            // Rectangles that would cross the left or right edge are skipped whole rather than
            // clipped.
            if (paddedLeft < 0 || right > containerWidth) {
                continue;
            }
            // The shared paint is only swapped when selection changes, so a run of unselected
            // pages reuses one set call.
            if (i != mCurrentPage) {
                if (selected) {
                    drawPaint.set(mPaintUnselected);
                    selected = false;
                }
            }
            else {
                drawPaint.set(mPaintSelected);
                selected = true;
            }

            mDrawable.setBounds(paddedLeft, top, right, bottom);
            mDrawable.draw(canvas);
            if (i == mCurrentPage && mSelectedOutlineThickness > 0) {
                // Outline width is scaled along with the rectangles and truncated to whole pixels,
                // then the bounds grow by it on every side so the ring sits around the fill.
                int outlineThickness = (int)(mSelectedOutlineThickness * scale);
                mSelectedOutlineDrawable.getPaint().set(mPaintSelectedOutline);
                mSelectedOutlineDrawable.setBounds(paddedLeft - outlineThickness, top - outlineThickness, right + outlineThickness, bottom + outlineThickness);
                mSelectedOutlineDrawable.draw(canvas);
            } else if (mUnselectedOutlineThickness > 0){
                int outlineThickness = (int)(mUnselectedOutlineThickness * scale);
                mUnselectedOutlineDrawable.setBounds(paddedLeft - outlineThickness, top - outlineThickness, right + outlineThickness, bottom + outlineThickness);
                mUnselectedOutlineDrawable.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches go straight to the default View handling; the indicator does not change pages on
        // tap.
        return super.onTouchEvent(ev);
    }
}
