/*
 * Extends a scrollable view pager with a timed slide show and a switch that turns user swiping on
 * or off. A Handler posts a Runnable that advances one page, and each time a page settles or gets
 * selected during autoplay the step is posted again after the interval, which keeps the show
 * going. Two scrollers are swapped into ViewPager's private scroller field by reflection: the
 * autoplay one while the pager advances itself, and the original one once the user touches. A
 * confirmed single tap advances at once and is posted on the event bus.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.SlideShowScroller;
import com.viewpagerindicator.PageIndicator;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

public class SlideShowViewPager extends ScrollableViewPager
{

  public static String LOG_TAG = SlideShowViewPager.class.getSimpleName();


  /**
   * Receives the events fed in onTouchEvent and, as an inner class, works directly on the pager's
   * fields.
   */
  public class SlideShowGestureListener extends GestureDetector.SimpleOnGestureListener
  {


    @Override
    public boolean onDown(MotionEvent e)
    {

      // When the user touches during autoplay, switch back to the
      // default scroller so user scrolling isn't driven by the
      // autoplay scroller
      if (mAutoPlay && mUserCanScroll)
      {

        // Reference comparison, so the field is only rewritten when the autoplay scroller is the
        // one installed.
        if (mCurrentScroller == mAutoPlayScroller)
        {

          setScroller(mDefaultScroller);
        }

        // remove any pending autoplay step from the handler
        mHandler.removeCallbacks(mAutoPlayRunner);
      }

      // onTouchEvent discards this result, so it does not decide who consumes the touch.
      return false;
    }


    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {

      LogUtils.d(LOG_TAG, "SingleTap detected!");
      // Running the step directly posts nothing by itself; the next step comes from onPageScrolled
      // or onPageSelected after the move.
      if (mAutoPlay)
      {

        // drop the pending autoplay step
        mHandler.removeCallbacks(mAutoPlayRunner);

        // and advance to the next slide right away
        mAutoPlayRunner.run();
      }

      // Posted whether or not autoplay is on, for any subscriber of SingleTapEvent.
      EventBus.getDefault().post(new SingleTapEvent());
      return true;
    }
  }

  /**
   * Lower bound in milliseconds enforced by setAutoPlayInterval, and also the default interval.
   */
  public static int MIN_AUTOPLAY_INTERVAL = 50;

  public GestureDetector mGestureDetector;

  // Use Handler and Runner to auto-scroll the viewpager
  public Handler mHandler = new Handler();

  /**
   * One autoplay step: it installs the autoplay scroller and moves to the next item, but does not
   * repost itself.
   */
  public Runnable mAutoPlayRunner = new Runnable()
  {

    @Override
    public void run()
    {

      // At Integer.MAX_VALUE the increment below would overflow, so the index is folded by the
      // adapter's getRealCount; with 5, 2147483647 % 5 = 2 and the pager moves to item 3.
      int currentPos = getCurrentItem();

      // If current position is at the end of the loop range, wrap it around
      currentPos = (currentPos == Integer.MAX_VALUE)
          ? currentPos % ((SlideShowAdapter) getAdapter()).getRealCount() : currentPos;

      // Use the autoplay scroller while auto playing
      if (mCurrentScroller != mAutoPlayScroller)
      {

        setScroller(mAutoPlayScroller);
      }

      // With mUseSmoothScroll false the pager jumps to the page without the scroller animation.
      setCurrentItem(++currentPos, mUseSmoothScroll);

    }
  };

  /**
   * Off by default: until setUserCanScroll(true) the pager ignores swipes and reports that it
   * cannot scroll.
   */
  public boolean mUserCanScroll = false;

  // ////////////////////////// auto scroll stuff
  public PageIndicator mPageIndicator = null;
  /**
   * Set by setUserCanScroll and null before that; setPageIndicator passes whatever value it holds.
   */
  public OnPageChangeListener mOnPageChangeListener = null;

  public boolean mUseSmoothScroll = true;
  /**
   * Delay in milliseconds between a page settling and the next autoplay step.
   */
  public int mAutoPlayInterval = MIN_AUTOPLAY_INTERVAL;

  public boolean mAutoPlay = false;

  /**
   * Handle to ViewPager's private mScroller, written by setScroller; stays null if the lookup
   * failed.
   */
  public Field mParentScrollerField;
  /**
   * Scroller currently in the parent field, compared by reference to skip redundant swaps.
   */
  public Scroller mCurrentScroller;
  public Scroller mDefaultScroller;
  /**
   * Built with ViewPager's static interpolator so autoplay eases like normal paging, with a
   * duration set through setAutoScrollDuration.
   */
  public SlideShowScroller mAutoPlayScroller;

  public SlideShowViewPager(Context context)
  {

    this(context, null);
  }

  public SlideShowViewPager(Context context, AttributeSet attrs)
  {

    super(context, attrs);

    // Must exist before any touch arrives, because onTouchEvent feeds it unconditionally.
    mGestureDetector = new GestureDetector(context, new SlideShowGestureListener());

    try
    {
      // Reflection errors are only printed; fields not yet assigned stay null and the pager keeps
      // its default scroller.
      mParentScrollerField = ViewPager.class.getDeclaredField("mScroller");
      mParentScrollerField.setAccessible(true);
      Field sInterpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
      sInterpolatorField.setAccessible(true);
      Interpolator interpolator = (Interpolator) sInterpolatorField.get(null);
      mAutoPlayScroller = new SlideShowScroller(getContext(), interpolator);
      // Read after super() so it holds the scroller ViewPager created for this instance.
      mDefaultScroller = (Scroller) mParentScrollerField.get(this);
      mCurrentScroller = mDefaultScroller;
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (NoSuchFieldException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * mCurrentScroller changes only after the field write succeeds, so it always names the installed
   * scroller.
   */
  private void setScroller(Scroller scroller)
  {

    try
    {
      mParentScrollerField.set(this, scroller);
      mCurrentScroller = scroller;
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public boolean canScroll(View v, boolean checkV, int dx, int x, int y)
  {

    if (!mUserCanScroll)
    {
      // Reports no scrollable child while swiping is off.
      return false;
    }
    else
    {
      return super.canScroll(v, checkV, dx, x, y);
    }
  }

  @Override
  public boolean canScrollHorizontally(final int direction)
  {

    if (!mUserCanScroll)
    {
      return false;
    }
    else
    {
      return super.canScrollHorizontally(direction);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {

    if (!mUserCanScroll)
    {
      // Returning false keeps the pager from taking touch streams away from its children while
      // swiping is off.
      return false;
    }
    else
    {
      return super.onInterceptTouchEvent(ev);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {

    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    if (mAutoPlay)
    {
      // Offset 0 means the pager rests exactly on a page; removing first keeps this path from
      // stacking pending steps.
      if (positionOffset == 0.0D)
      {
        mHandler.removeCallbacks(mAutoPlayRunner);
        mHandler.postDelayed(mAutoPlayRunner, mAutoPlayInterval);
      }
    }

  }

  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {

    // let the gesture detector see every event
    mGestureDetector.onTouchEvent(ev);
    // Taps reach the detector above even when swiping is off, so a single tap can still advance.
    if (mUserCanScroll)
    {
      return super.onTouchEvent(ev);
    }
    else
    {
      return false;
    }
  }

  public void setAutoPlay(boolean mAutoPlay)
  {

    this.mAutoPlay = mAutoPlay;
  }

  /**
   * For example, 20 is stored as 50, while 3000 stays 3000.
   */
  public void setAutoPlayInterval(int intervalInMillis)
  {
    // interval is at least MIN_AUTOPLAY_INTERVAL
    this.mAutoPlayInterval = Math.max(intervalInMillis, MIN_AUTOPLAY_INTERVAL);
  }

  /**
   * Custom millisecond duration for auto scrolling animation.
   */
  public void setAutoScrollDuration(int durationInMillis)
  {

    this.mAutoPlayScroller.setScrollDuration(durationInMillis);
  }

  /**
   * Sets the page indicator and hands it the current page change listener.
   */
  public void setPageIndicator(PageIndicator indicator)
  {

    this.mPageIndicator = indicator;

    if (this.mPageIndicator != null)
    {
      // Hands over the listener from setUserCanScroll, or null if that was not called yet; a later
      // setUserCanScroll installs its own listener on this indicator.
      indicator.setOnPageChangeListener(mOnPageChangeListener);
    }
  }

  /**
   * Whether to interpolate between pages on change.
   */
  public void setSmoothScroll(boolean smooth)
  {

    mUseSmoothScroll = smooth;
  }

  /**
   * Enables or disables user swiping and installs the listener that restarts
   * auto play when a page gets selected.
   */
  public void setUserCanScroll(boolean userCanScroll)
  {

    this.mUserCanScroll = userCanScroll;

    // Only onPageSelected acts: it restarts the countdown, so a page the user chose stays for a
    // full interval.
    OnPageChangeListener listener = new OnPageChangeListener()
    {
      @Override
      public void onPageScrollStateChanged(int state)
      {

      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {

      }

      @Override
      public void onPageSelected(int position)
      {

        if (mAutoPlay)
        {
          mHandler.removeCallbacks(mAutoPlayRunner);
          mHandler.postDelayed(mAutoPlayRunner, mAutoPlayInterval);
        }
      }
    };
    mOnPageChangeListener = listener;

    // With an indicator, the listener goes on the indicator; without one, it goes on the pager. So
    // setPageIndicator has to come first for the indicator path.
    if (mPageIndicator != null)
    {
      mPageIndicator.setOnPageChangeListener(listener);
    }
    else
    {
      setOnPageChangeListener(listener);
    }
  }

  /**
   * Begin auto play, if enabled.
   */
  public void startAutoPlay()
  {

    // Schedules only the first step; later steps come from onPageScrolled and the page change
    // listener.
    if (mAutoPlay)
    {
      mHandler.postDelayed(mAutoPlayRunner, mAutoPlayInterval);
    }
  }

  /**
   * Stop auto play.
   */
  public void stopAutoPlay()
  {

    // Cancels the pending step; onPageScrolled posts a new one whenever a page settles while
    // mAutoPlay is true.
    mHandler.removeCallbacks(mAutoPlayRunner);
  }
}
