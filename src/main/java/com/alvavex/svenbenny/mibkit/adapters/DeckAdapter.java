/*
 * Supplies one rendered slide view per pager page and keeps each slide's view hierarchy state when
 * pages are recycled and when instance state is saved. State for off-screen slides lives in a map
 * keyed by slide id: destroyItem stores it, instantiateItem applies it and then drops it, and
 * restoreState refills it from a saved Bundle. saveState merges that map with fresh state taken
 * from the views still on screen, so both discarded pages and live pages keep their state.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.renderers.SlideRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.views.SlideView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeckAdapter extends PagerAdapter {

	public List<Slide> mSlides;
	public Context mContext;
	/**
	 * Pages currently attached, keyed by position; saveState reads live state from these.
	 */
	public SparseArray<SlideView> mViews;
	/**
	 * Saved hierarchy state for pages not on screen, keyed by slide id rather than by position so
	 * the state follows the slide.
	 */
	public Map<String, SparseArray<Parcelable>> mSlideStates;
	public IssueSize mIssueSize;
	public float mScaleFactor;

	public DeckAdapter(List<Slide> slides, Context ctx, IssueSize size, float scaleFactor) {
		mSlides = slides;
		mContext = ctx;
		mViews = new SparseArray<SlideView>();
		mSlideStates = new HashMap<String, SparseArray<Parcelable>>();
		mIssueSize = size;
		mScaleFactor = scaleFactor;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		SlideView view;
		SparseArray<Parcelable> state;
		String slideId;

		if (SlideView.class.isInstance(object)) {
			mViews.delete(position);

			view = (SlideView) object;

			state = new SparseArray<Parcelable>();
			// State must be captured before the view leaves the container, so that reopening the
			// page can restore it.
			view.saveHierarchyState(state);

			slideId = mSlides.get(position).getId();

			mSlideStates.put(slideId, state);

			container.removeView(view);
		}
	}

	@Override
	public int getCount() {
		return (mSlides == null ? 0 : mSlides.size());
	}

	public Slide getSlide(int position) {
		// Returns null instead of throwing when the list is missing or the index is outside
		// 0..size-1, for example position 3 with three slides.
		if (mSlides == null || position < 0 || position >= mSlides.size()) {
			return null;
		}

		return mSlides.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SparseArray<Parcelable> state;
		FrameLayout rootView;
		String slideId;

		rootView = SlideRenderer.render(mContext, mSlides.get(position), mIssueSize, mScaleFactor);
		rootView.setId(position);

		slideId = mSlides.get(position).getId();

		state = mSlideStates.get(slideId);

		// Saved state is applied once and then removed, so a later re-creation uses whatever
		// destroyItem stores next.
		if (state != null) {
			rootView.restoreHierarchyState(state);
			mSlideStates.remove(slideId);
		}

		((SparseArray) mViews).put(position, rootView);
		container.addView(rootView);

		return rootView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable bundle, ClassLoader classLoader) {
		Bundle savedBundle;
		SparseArray<Parcelable> state;

		if (bundle != null) {
			savedBundle = (Bundle) bundle;
			savedBundle.setClassLoader(classLoader);

			// Slides with no entry in the bundle map to null, which instantiateItem treats as
			// nothing to restore.
			for (Slide slide : mSlides) {
				state = savedBundle.getSparseParcelableArray(slide.getId());
				mSlideStates.put(slide.getId(), state);
			}
		}
	}

	@Override
	public Parcelable saveState() {
		Bundle state;
		SlideView view;
		SparseArray<Parcelable> slideState;
		int viewId;

		if (mSlideStates.size() > 0) {
			state = new Bundle();

			for (Map.Entry<String, SparseArray<Parcelable>> item : mSlideStates.entrySet()) {
				state.putSparseParcelableArray(item.getKey(), item.getValue());
			}
		} else {
			state = null;
		}

		// Always returns a Bundle, which is empty when nothing was saved and no page is live.
		if (state == null) {
			state = new Bundle();
		}

		// Live views are written after the stored map, so a slide present in both keeps its
		// current on-screen state.
		for (int i = 0; i < mViews.size(); i++) {
			viewId = mViews.keyAt(i);
			view = mViews.get(viewId);

			if (view != null) {
				slideState = new SparseArray<Parcelable>();
				view.saveHierarchyState(slideState);
			} else {
				slideState = null;
			}

			if (slideState != null) {
				state.putSparseParcelableArray(mSlides.get(viewId).getId(), slideState);
			}
		}

		return state;
	}

}
