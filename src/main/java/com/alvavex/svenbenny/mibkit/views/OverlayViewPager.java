/*
 * Runs a ViewPager of overlay pages that decides, for each intercepted touch, whether it belongs
 * to overlay or tower/deck content or should be forwarded to the IssueViewPager two parents up.
 * isTouchOnEmpty judges a hit by clickable areas matched against BlockRenderer's temporary block
 * and popup maps, by opaque image pixels and by web views. The static moveFinished flag tracks a
 * gesture that started on content: while it is false, MOVE and UP events are left to the children.
 * onTouchEvent only records whether the touch hit content and consumes nothing.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;

import java.util.HashSet;

public class OverlayViewPager extends ViewPager {
	public static final String LOG_TAG = OverlayViewPager.class.getSimpleName();
	/**
	 * Static, so one value is shared by every instance and persists across touch sequences until
	 * an UP or other action resets it.
	 */
	public static boolean moveFinished = true;

	/**
	 * 0 when the last touch hit nothing, 1 otherwise; it is passed on to
	 * DeckViewPager.isTouchOnEmpty.
	 */
	public int isTouchOnOVP = 0;

	public OverlayViewPager(Context context) {
		this(context, null);
	}

	public OverlayViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	/**
	 * Returns false as soon as the hit clickable area has the id of a rendered block, and true
	 * when it overlaps the content of an invisible popup. Otherwise any clickable area, any opaque
	 * image pixel or any web view under the touch counts as non-empty.
	 */
	private boolean isTouchOnEmpty(MotionEvent event){
		OverlayViewPager overlayViewPager = (OverlayViewPager) findViewById(R.id.overlay);
		ClickableAreaBlock.ClickableAreaView clickArea = (ClickableAreaBlock.ClickableAreaView) MIBUtils.checkTouchArea(overlayViewPager, event, ClickableAreaBlock.ClickableAreaView.class, 0);
		boolean isTouchOnEmpty = true;

		if (clickArea != null){
			HashSet<String> tempBlockIds = BlockRenderer.tempBlockIds;
			HashSet<String> tempPopupIds = BlockRenderer.tempPopupIds;
			int clickAreaId = clickArea.getId();

			// iterate through all blocks and check if clickArea is same
			for(String blockId : tempBlockIds){
				View clickBlock = BlockRenderer.tempBlockMap.get(blockId);

				if(clickBlock != null && clickBlock.getId() == clickAreaId) return false;
			}

			// a click area under a hidden popup counts as empty
			for(String popupId : tempPopupIds){
				View clickPopup = BlockRenderer.tempPopMap.get(popupId);

				for(int i = 0; i < overlayViewPager.getChildCount(); i++){
					View popupContent = overlayViewPager.getChildAt(i).findViewById(RenderUtils.getValidHashIdFromString(popupId));
					
					if(popupContent != null && clickPopup != null){
						Rect rectparent = new Rect();
						popupContent.getGlobalVisibleRect(rectparent);
						
						Rect rectChild = new Rect();
						clickArea.getGlobalVisibleRect(rectChild);
						
						if(rectparent.intersect(rectChild)){
							if(popupContent.getVisibility() == View.INVISIBLE) return true;
						}
					}
				}

			}

			isTouchOnEmpty = false;
		}

		ImageView imageView2 = (ImageView) MIBUtils.checkTouchArea(overlayViewPager, event, ImageView.class, 0);
		if (imageView2 != null && MIBUtils.touchOnOpaque(imageView2, event)){
			isTouchOnEmpty = false;
		}

		WebView webview2 = (WebView) MIBUtils.checkTouchArea(overlayViewPager, event, WebView.class, 0);
		if (isTouchOnEmpty && webview2 != null){
			isTouchOnEmpty = false;
		}
		return isTouchOnEmpty;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// ACTION_MASK removes the pointer index bits, so multi-touch actions compare as plain
		// action codes.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		
		if(isTouchOnEmpty(ev)){
			isTouchOnOVP = 0;
		}else{
			isTouchOnOVP = 1;
		}

		TowerScrollView towerScroll = (TowerScrollView) findViewById(R.id.TowerView);
		DeckViewPager deckPager = (DeckViewPager) findViewById(R.id.deckViewPager);

		OverlayAdapter overlayAdapter = (OverlayAdapter) getAdapter();
		VerticalFragment currOverlayFragment = overlayAdapter.getFragment(getCurrentItem());

		
		// Interception is considered only when a visible tower or deck has children; otherwise
		// every event is left to the children.
		if ((towerScroll.getVisibility() == View.VISIBLE && towerScroll.getChildCount() != 0) || (deckPager.getVisibility() == View.VISIBLE) && deckPager.getChildCount() != 0){
			if (moveFinished == false){
				if (action == MotionEvent.ACTION_MOVE){
					LogUtils.d(LOG_TAG, "Steal " + ev.getAction() + " finished " + moveFinished);
					return false;
				}else if (action == MotionEvent.ACTION_UP){
					moveFinished = true;
					LogUtils.d(LOG_TAG, "Steal " + ev.getAction() + " finished " + moveFinished);
					return false;
				}else{
					moveFinished = true;
					LogUtils.d(LOG_TAG, "Reset, finished " + moveFinished);
				}
			}

			
			boolean isTouchOnOverlay = false;
			boolean isTouchOnEmpty;
			
			// Uses the fragment's own tower when it has one, otherwise the tower found from this
			// view.
			if (currOverlayFragment.getTowerScrollView() == null){
				isTouchOnEmpty = towerScroll.isTouchOnEmpty(ev);
				if (isTouchOnEmpty){
					isTouchOnOverlay = false;
				}else{
					isTouchOnEmpty = towerScroll.isTouchOnEmpty(ev);
					isTouchOnOverlay = !isTouchOnEmpty;
				}

			}else{
				isTouchOnEmpty = currOverlayFragment.getTowerScrollView().isTouchOnEmpty(ev);
				isTouchOnOverlay = !isTouchOnEmpty;
			}
			// a first down on content is not intercepted; interception waits until that gesture ends
			if (moveFinished &&
					(!towerScroll.isTouchOnEmpty(ev)
					 || !deckPager.isTouchOnEmpty(ev, isTouchOnOVP)
					 || isTouchOnOverlay
					 || !isTouchOnEmpty(ev))
					&& ev.getAction() == MotionEvent.ACTION_DOWN){
				moveFinished = false;
				LogUtils.d(LOG_TAG, "First down, " + "Steal " + ev.getAction() + " finished " + moveFinished);
				return false;
			}else{
				LogUtils.d(LOG_TAG, "Send along " + ev.getAction() + " finished " + moveFinished);
				// Any other event is handed straight to the issue pager's onTouchEvent, and true
				// is returned so this pager claims the gesture.
				View secondParent = (View) getParent().getParent();
				IssueViewPager issuePager = (IssueViewPager) secondParent.findViewById(R.id.pager);
				issuePager.onTouchEvent(ev);
				return true;
			}
		}else{
			LogUtils.d(LOG_TAG,"overlay has neither tower or deck");
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(isTouchOnEmpty(ev)){
			isTouchOnOVP = 0;
		}else{
			isTouchOnOVP = 1;
		}
		return false;
	}

	@Override
	public void setAdapter(PagerAdapter adapter){
		if (!(OverlayAdapter.class.isInstance(adapter))) {
			throw new IllegalArgumentException("Adapter must be of type OverlayAdapter");
		}

		super.setAdapter(adapter);
	}

}
