package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

/**
 * Container that decides per gesture whether touches go to the deck, the tower or the parent
 * IssueViewPager, based on where the ACTION_DOWN landed.
 */
public class VerticalView extends FrameLayout
{
  public static final String LOG_TAG = VerticalView.class.getSimpleName();

  public boolean mStealEvent;
  public boolean mSendTouchToDeck = false;
  public boolean mSendTouchToTower = false;
  public boolean mSendTouchToViewPager = false;

  public GestureDetector mVerticalGestureDetector;

  public VerticalView(Context context)
  {
    this(context, null, 0);
  }

  public VerticalView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public VerticalView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    mVerticalGestureDetector = new GestureDetector(context, new VerticalGestureListener());
  }

  /**
   * Checks, if touched position of MotionEvent
   * is inside a bookmark in Tower, if this is true, its no
   * touch on an empty spot.
   */
  private boolean isTouchOnBookmark(MotionEvent ev)
  {

    // detect, if a floating bookmarkIcon View is present
    ImageView bookmarkView = (ImageView) findViewById(R.id.bookmarkIcon);

    if (bookmarkView != null)
    {
      int[] positions = new int[2];
      // Screen coordinates are compared with getRawX/getRawY, since the icon may lie in a
      // different view than the one receiving the event.
      bookmarkView.getLocationOnScreen(positions);
      int bookmarkViewLeft = positions[0];
      int bookmarkViewTop = positions[1];
      int bookmarkViewRight = positions[0] + bookmarkView.getWidth();
      int bookmarkViewBottom = positions[1] + bookmarkView.getHeight();

      Rect bookmarkViewRect = new Rect(bookmarkViewLeft, bookmarkViewTop, bookmarkViewRight,
          bookmarkViewBottom);

      int touchedLeft = (int) ev.getRawX();
      int touchedTop = (int) ev.getRawY();

      if (bookmarkViewRect.contains(touchedLeft, touchedTop))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {

    // Routing flags are cleared only on a new down event, so a decision holds for the rest of the
    // gesture.
    if (ev.getAction() == MotionEvent.ACTION_DOWN)
    {
      mStealEvent = false;
      mSendTouchToDeck = false;
      mSendTouchToTower = false;
      mSendTouchToViewPager = false;
    }

    // Feed the gesture detector
    mVerticalGestureDetector.onTouchEvent(ev);

    final TowerScrollView towerView = (TowerScrollView) findViewById(R.id.TowerView);

    if (towerView != null && towerView.getVisibility() == View.VISIBLE
        && towerView.getChildCount() != 0)
    {
      // detect if user hits/scrolls an empty spot and its also not one
      // of the bookmarks in Tower
      if (towerView.isTouchOnEmpty(ev) && !isTouchOnBookmark(ev)
          && towerView.isScrolling() == false)
      {

        // Assumes a deck view exists whenever the tower is shown; otherwise this throws on the
        // calls below.
        DeckViewPager deckView = (DeckViewPager) findViewById(R.id.deckViewPager);

        // check for down spot on deck interactive area first
        if (ev.getAction() == MotionEvent.ACTION_DOWN && deckView.isTouchOnInteractiveBlock(ev))
        {
          mSendTouchToDeck = true;
          // Intercepting on DOWN routes the whole gesture into onTouchEvent, which forwards it to
          // the deck.
          return true;
        }

        // if a popup is visible, the viewpager gets the move events
        if (ev.getAction() == MotionEvent.ACTION_MOVE && deckView.checkIfPopUpInVisible(ev))
        {
          mSendTouchToViewPager = true;
          onTouchEvent(ev);
        }

        // allow deck to get priority over any other interaction on its view
        // if the target of the touch is the deck and not Paper in Tower.
        mStealEvent = true;
      }
    }

    // A move over a popup is forwarded directly without intercepting, so the child still receives
    // the event as well.
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    final int action = event.getAction();
    final int actionCode = action & MotionEvent.ACTION_MASK;

    if (mSendTouchToDeck)
    {

      final DeckViewPager deckView = (DeckViewPager) findViewById(R.id.deckViewPager);

      // Offset a copy of the event by the deck's margins so its
      // coordinates are relative to the deck
      final MotionEvent offsetEv = MotionEvent.obtain(event);
      final ViewGroup.LayoutParams lp = deckView.getLayoutParams();
      if (lp != null && ViewGroup.MarginLayoutParams.class.isInstance(lp))
      {
        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) deckView
            .getLayoutParams();
        offsetEv.offsetLocation(-mlp.leftMargin, -mlp.topMargin);
      }
      if (!deckView.dispatchTouchEventFromVertical(offsetEv) && actionCode != MotionEvent.ACTION_CANCEL
          && actionCode != MotionEvent.ACTION_UP)
      {
        // deck didn't take the event: cancel it on the deck and
        // hand the gesture to the tower as a new down event
        event.setAction(MotionEvent.ACTION_CANCEL);
        deckView.dispatchTouchEvent(event);
        final TowerScrollView towerView = (TowerScrollView) findViewById(R.id.TowerView);
        event.setAction(MotionEvent.ACTION_DOWN);
        // Routing to the tower continues only while it returns true; once it refuses, later events
        // go nowhere.
        mSendTouchToTower = towerView.dispatchTouchEvent(event);
        mSendTouchToDeck = false;
      }
      else
      {
        offsetEv.recycle();
      }

    }
    else if (mSendTouchToTower)
    {
      // keep forwarding to the Tower while it accepts the events
      final TowerScrollView towerView = (TowerScrollView) findViewById(R.id.TowerView);
      mSendTouchToTower = towerView.dispatchTouchEvent(event);
    }
    else if (mSendTouchToViewPager)
    {
      if (getParent() instanceof IssueViewPager)
      {
        final IssueViewPager viewPager = (IssueViewPager) getParent();
        if (viewPager != null)
        {
          final boolean success = viewPager.onTouchEvent(event);
          mSendTouchToViewPager = success;
        }
      }
    }

    // always consume the event
    return true;
  }

  public class VerticalGestureListener extends GestureDetector.SimpleOnGestureListener
  {

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
      LogUtils.d(LOG_TAG, "SingleTap detected!");

      DeckViewPager deckView = (DeckViewPager) findViewById(R.id.deckViewPager);

      // only send taps to the deck while it is visible
      if (deckView != null && deckView.getVisibility() == View.VISIBLE)
      {
        // Taps reach the deck only when the down landed on an empty tower spot rather than on
        // paper or a bookmark.
        if (mStealEvent)
        {
          deckView.handleSingleTap(e);
        }
      }

      return true;
    }
  }
}
