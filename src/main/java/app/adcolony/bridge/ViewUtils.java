/*
 * Measures how much of an ad container view is covered on screen, and looks up screen size.
 * getVisibleArea walks the container's ancestors and collects later-drawn siblings and their
 * displayed descendants as covering views. It clips those views to the container bounds and
 * reduces them to an area, using getViewAlpha and isBackgroundTransparent to decide what counts as
 * shown. getScreenWidth and getScreenHeight read the default display size and cache it per
 * orientation in static fields shared by all callers.
 */
package app.adcolony.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ViewUtils {
  /**
   * These fields cache the screen size per orientation. A value of 0 means not yet measured; the
   * first successful lookup in that orientation fills it.
   */
  public static int portraitWidth = 0;
  public static int portraitHeight = 0;
  public static int landscapeWidth = 0;
  public static int landscapeHeight = 0;

  /**
   * Get the alpha value on the given view. This will normalize to 1 for versions that do not
   * support this feature.
   * @param view Original view
   * @return alpha on the given view
   */
  @SuppressLint("NewApi")
  public static float getViewAlpha(View view) {
    // A null view reports alpha 0, which getVisibleArea treats like a fully transparent view.
    if (view == null) return 0;

    //Honeycomb or above, check transparency
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      return 1;
    }
    return view.getAlpha();
  }

  /**
   * Get visible area of the given view by testing for overlapping views.
   * Note: This method only checks for visibility its siblings.
   * @param adcolonyContainerView
   * @param p_adcolonyContainerBounds
   * @return approximate visible area in pixels.
   */
  public static float getVisibleArea(View adcolonyContainerView,
                                     Rect p_adcolonyContainerBounds,
                                     float threshold,
                                     boolean refreshBounds) {
    // targetRects starts as the container bounds and is later split into uncovered pieces.
    // adcolonyVisibleRectList gathers each covering view's overlap with the container.
    LinkedList<ViewGroup> viewsToCheck = new LinkedList<ViewGroup>();
    LinkedList<Rect> targetRects = new LinkedList<Rect>();
    LinkedList<Rect> adcolonyVisibleRectList = new LinkedList<Rect>();
    LinkedList<View> overlappingViews = new LinkedList<View>();
    ArrayList<Rect> temp_rects = new ArrayList<Rect>();

    //Copy adcolony container view's bounds
    Rect adcolonyContainerRect = p_adcolonyContainerBounds;
    targetRects.add(adcolonyContainerRect);

    //Nodes to check
    ViewGroup currentParent = (ViewGroup) adcolonyContainerView.getParent();
    View topRoot = adcolonyContainerView.getRootView();
    View contentView = null;

    try {
      // A context that is not an Activity throws on this cast. contentView then stays null, which
      // turns off the zero-size check below.
      Activity activity = (Activity) adcolonyContainerView.getContext();
      contentView = activity.findViewById(android.R.id.content);
    } catch (Exception e) {
      contentView = null;
    }

    //Determine if all the parents are visible
    while (currentParent != null && !(currentParent.getParent() == topRoot)) {
      // The walk stops at the ancestor directly under the root view, and that ancestor is not
      // checked. A hidden or fully transparent ancestor makes the container count as fully
      // covered. Because of addFirst, viewsToCheck runs from outermost to innermost.
      if (currentParent.getVisibility() != View.VISIBLE || 0 == getViewAlpha(currentParent)) {
        return threshold;
      }

      // check for 0 sized views
      if (contentView != null && refreshBounds &&
              contentView != currentParent && (
              currentParent.getLayoutParams().height == 0 ||
                      currentParent.getLayoutParams().width == 0 ) ) {

        // Reached only when refreshBounds is set and the content view was found. An ancestor other
        // than the content view with a layout width or height of exactly 0 also returns threshold.
        return threshold;
      }
      viewsToCheck.addFirst(currentParent);
      currentParent = (ViewGroup) currentParent.getParent();

    }

    // A null here means the walk left the hierarchy without meeting the root view's direct child.
    // This includes a container that has no parent.
    if (currentParent == null) return threshold;

    //Check for overlapping siblings
    for (ViewGroup parent : viewsToCheck) {
      ViewGroup p = (ViewGroup) parent.getParent();

      if (p == null) return threshold;

      // skip over any viewpager
      if ("ViewPager".equalsIgnoreCase(p.getClass().getSimpleName())) {
        continue;
      }

      int viewIndex = p.indexOfChild(parent);

      // Only children after the ancestor in its parent are examined. ViewGroup draws in index
      // order by default, so these sit above it.
      if (viewIndex < p.getChildCount() - 1) {
        for (int i = viewIndex + 1; i < p.getChildCount(); i++) {
          View potentialCoveringView = p.getChildAt(i);
          // An opaque sibling covers only when it is visible with nonzero alpha. A transparent
          // sibling is not counted itself; if it is a visible group, its displayed descendants are
          // searched instead.
          if(!isBackgroundTransparent(potentialCoveringView)) {
            if (potentialCoveringView.getVisibility() == View.VISIBLE && 0 != getViewAlpha(potentialCoveringView)) {
              overlappingViews.addFirst(potentialCoveringView);
            }
          } else {
            List<View> displayChildViews = null;
            if (potentialCoveringView instanceof ViewGroup &&
                    potentialCoveringView.getVisibility() == View.VISIBLE && 0 != getViewAlpha(potentialCoveringView)) {
              LinkedList<ViewGroup> groupsToVisit = new LinkedList<ViewGroup>();
              displayChildViews = new ArrayList<View>();
              groupsToVisit.add((ViewGroup) potentialCoveringView);
              ListIterator<ViewGroup> groupItr = groupsToVisit.listIterator();
              // add inserts before the cursor and previous steps back over it, so next returns the
              // group just queued. For example, children A then B give the list B, A, and B is
              // visited first. The loop ends when no transparent group is left.
              while (groupItr.hasNext()) {
                ViewGroup group = groupItr.next();
                groupItr.remove();
                int childCount = group.getChildCount();
                for (int j = 0; j < childCount; j++) {
                  View child = group.getChildAt(j);
                  if (child.getVisibility() == View.VISIBLE && 0 != getViewAlpha(child)) {
                    if (child instanceof ViewGroup) {
                      if (isBackgroundTransparent(child)) {
                        // transparent groups are searched for their displayed children next
                        groupItr.add((ViewGroup) child);
                        groupItr.previous();
                      } else {
                        // Opaque groups are counted whole and not searched further, while plain
                        // views with transparent backgrounds are skipped.
                        displayChildViews.add(child);
                      }
                    } else if (!isBackgroundTransparent(child)) {
                      displayChildViews.add(child);
                    }
                  }
                }
              }
              if (displayChildViews.isEmpty()) {
                displayChildViews = null;
              }
            }
            if (displayChildViews != null) {
              overlappingViews.addAll(0, displayChildViews);
            }
          }
        }
      }
    }

    //Find out visible Rect and surrounding Visible Rects if any
    Rect overlappingRect;
    Rect adcolonyVisibleRect;
    float screenSize = 0;
    Iterator<View> overlappingItr = overlappingViews.iterator();
    boolean frameworkSkipDefault = false;
    // The loop stops once one overlap reaches threshold. screenSize holds only the latest
    // overlap's area, not a running sum.
    while (overlappingItr.hasNext() && screenSize < threshold) {
      View overlappingView = overlappingItr.next();

      if (overlappingView != null) {
        try {
          // Views whose String tag contains BTN_CLOSE are skipped. A non-String tag throws on the
          // cast, the exception is swallowed, and the view is measured as usual.
          if (overlappingView.getTag() != null) {
            String tag = (String) overlappingView.getTag();

            if (tag.contains("BTN_CLOSE")) {
              continue;
            }
          }
        } catch (Exception e) {
        }
      }

      overlappingRect = new Rect();
      if (overlappingView.getGlobalVisibleRect(overlappingRect)) {
        // With refreshBounds, the overlap's top edge moves down one pixel before clipping.
        if (refreshBounds) {
          overlappingRect.top = overlappingRect.top + 1;
        }

        //Set the rectangle that is defined by the intersecting views
        adcolonyVisibleRect = overlappingRect;
        // intersect clips overlappingRect in place to the container. When the two do not meet it
        // returns false, and the view is ignored.
        if (adcolonyVisibleRect.intersect(adcolonyContainerRect)) {
          adcolonyVisibleRectList.add(adcolonyVisibleRect);
          screenSize = adcolonyVisibleRect.width() * adcolonyVisibleRect.height();
          if (screenSize >= threshold) {
            frameworkSkipDefault = true;
          }
        }
      } else {
        continue;
      }
    }

    // An overlap that reaches threshold returns threshold. With no overlap, screenSize is still 0
    // and 0 is returned. With exactly one overlap, its clipped area is returned.
    if (frameworkSkipDefault) {
      return threshold;
    } else if (adcolonyVisibleRectList.isEmpty()) {
      return screenSize;
    } else if (adcolonyVisibleRectList.size() == 1) {
      return screenSize; //return only span
    } else {
      //Target rect list
      for (Rect adRect : adcolonyVisibleRectList) {
        // The pieces are copied each round because targetRects is changed while the copy is
        // walked.
        temp_rects.clear();
        temp_rects.addAll(targetRects);
        for (int i = 0; i < temp_rects.size(); i++) {
          Rect testRect = temp_rects.get(i);
          Rect ad = new Rect(adRect);
          // This intersect shrinks a copy of the overlap to its part within testRect, so each
          // piece is cut around its own clipped rect.
          if (ad.intersect(testRect)) {
            targetRects.remove(temp_rects.get(i));
            // The eight cases form a 3 by 3 grid around the clipped overlap, minus the centre. The
            // kept pieces never overlap, so their areas sum to the uncovered part. For example,
            // container (0,0,100,100) with overlap (0,0,50,100) keeps only the right piece
            // (50,0,100,100), of area 5000.
            for (int k = 1; k < 9; k++) {
              Rect intersectRect = new Rect();
              switch (k) {
                case 1: //top left
                  intersectRect.set(testRect.left, testRect.top, ad.left, ad.top);
                  break;
                case 2: //top
                  intersectRect.set(ad.left, testRect.top, ad.right, ad.top);
                  break;
                case 3: //top right
                  intersectRect.set(ad.right, testRect.top, testRect.right, ad.top);
                  break;
                case 4: //right
                  intersectRect.set(ad.right, ad.top, testRect.right, ad.bottom);
                  break;
                case 5: //bottom right
                  intersectRect.set(ad.right, ad.bottom, testRect.right, testRect.bottom);
                  break;
                case 6: //bottom
                  intersectRect.set(ad.left, ad.bottom, ad.right, testRect.bottom);
                  break;
                case 7: //bottom left
                  intersectRect.set(testRect.left, ad.bottom, ad.left, testRect.bottom);
                  break;
                case 8: //left
                  intersectRect.set(testRect.left, ad.top, ad.left, ad.bottom);
                  break;
              }

              if ((intersectRect.height() > 0) && (intersectRect.width() > 0)) {
                targetRects.add(intersectRect);
              }
            }

          }
        }

      }

      // restSpan is the container area that no overlap covers. Adding a second overlap
      // (50,0,100,50) to the example leaves (50,50,100,100), so restSpan is 2500; with threshold
      // 10000 the result is 7500. When restSpan reaches threshold, or no piece is left, the last
      // overlap's area is returned.
      float restSpan = 0;
      if (!targetRects.isEmpty()) {
        for (Rect r : targetRects) {
          restSpan += (r.width() * r.height());
        }
        if (restSpan < threshold) {
          return threshold - restSpan;
        }
      }
    }
    return screenSize;
  }

  /**
   * Get screen height of the App.
   * @param context context.
   * @return screen height
   */
  @SuppressLint("NewApi")
  public static int getScreenHeight(Context context) {
    // A cached value is used only for landscape or portrait and only when positive. Otherwise the
    // default display is queried through the application context.
    int result = 0;
    int orientation = context.getResources().getConfiguration().orientation;

    if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscapeHeight > 0) {
      return landscapeHeight;
    }

    if (orientation == Configuration.ORIENTATION_PORTRAIT && portraitHeight > 0) {
      return portraitHeight;
    }

    try {
      Context appContext = context.getApplicationContext();
      WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      result = size.y;
    } catch (Exception e) {
      // On any failure, 0 is returned and nothing is cached, so the next call queries again.
      return 0;
    }

    // Other orientation values are returned but not cached.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      landscapeHeight = result;
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      portraitHeight = result;
    }

    return result;
  }

  /**
   * Get screen width of the App.
   *
   * @param context Context
   * @return screen width.
   */
  @SuppressLint("NewApi")
  public static int getScreenWidth(Context context) {
    // Mirrors getScreenHeight, using the display's x size and the width cache fields.
    int result = 0;
    int orientation = context.getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscapeWidth > 0) {
      return landscapeWidth;
    }

    if (orientation == Configuration.ORIENTATION_PORTRAIT && portraitWidth > 0) {
      return portraitWidth;
    }

    try {
      Context appContext = context.getApplicationContext();
      WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      result = size.x;
    } catch (Exception e) {
      return 0;
    }

    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      landscapeWidth = result;
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      portraitWidth = result;
    }

    return result;
  }

  /**
   * Test if the background for the given view is transparent.
   * @param potentialCoveringView a view that may potentially cover another view
   * @return True if the background of the potentialCoveringView is transparent
   */
  @SuppressLint("NewApi")
  public static boolean isBackgroundTransparent(View potentialCoveringView) {
    // A null view counts as not transparent.
    if (potentialCoveringView == null) return false;

    Drawable viewBackground = potentialCoveringView.getBackground();
    // && binds tighter than ||. A missing background means transparent on any version, while a
    // zero-alpha background counts only above JELLY_BEAN_MR2. On older versions, any background
    // counts as opaque.
    return null == viewBackground ||
            Build.VERSION.SDK_INT >
                    Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    viewBackground.getAlpha() == 0;
  }
}
