/*
 * Supplies one VerticalFragment per overlay entry of an issue for a state-saving pager, and
 * reverses the page-to-entry order when reading backwards. Fragments are tracked by position as
 * they are instantiated, dropped when destroyed and rebuilt from the fragment manager's saved keys
 * on restore. Every page reports POSITION_NONE, so any data-set change, such as one after
 * setMIBIssue, rebuilds all overlay pages.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

public class OverlayAdapter extends FragmentStatePagerAdapter {

	public SparseArray<VerticalFragment> mPageReferenceMap;
	public MIBIssue mMibIssue;
	public boolean mReadMibBackwards;
	public static String LOG_TAG = "OverlayAdapter";
	public FragmentManager mFragmentManager;

	public OverlayAdapter(FragmentManager fm, MIBIssue mibIssue, boolean rtl) {
		super(fm);

		mFragmentManager = fm;
		mMibIssue = mibIssue;
		mReadMibBackwards = rtl;
		mPageReferenceMap = new SparseArray<VerticalFragment>();
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		super.destroyItem(collection, position, view);
		mPageReferenceMap.remove(position);
		LogUtils.d(LOG_TAG, "destroyItem " + position);
	}

	@Override
	public int getCount() {
		// Zero when the issue is missing or its overlay list is null or empty.
		return mMibIssue != null && mMibIssue.getOverlay() != null && mMibIssue.getOverlay().size() > 0 ? mMibIssue
				.getOverlay().size() : 0;
	}

	public VerticalFragment getFragment(int position) {
		// With three pages, a missing position 5 returns the fragment at position 2, or null when
		// that one is missing too.
		if (mPageReferenceMap.get(position) == null) {
			// fall back to the last page when this position has no fragment
			return (VerticalFragment) mPageReferenceMap.get(getCount() - 1);
		}
		return (VerticalFragment) mPageReferenceMap.get(position);
	}

	@Override
	public Fragment getItem(int position) {
		String verticalId = "";
		LogUtils.d(LOG_TAG, "getItem: " + position);
		String verticalPath;
		VerticalFragment fragment;
		IssueSize size;

		// mirrored position, used when reading backwards
		int unrevertedPos = mMibIssue.getOverlay().size() - position - 1;
		// With four overlay entries, page 0 maps to entry 3 and page 3 maps to entry 0.
		if (mReadMibBackwards) {
			verticalId = mMibIssue.getOverlay().get(unrevertedPos).getLink();
		} else {
			verticalId = mMibIssue.getOverlay().get(position).getLink();
		}
		verticalPath = mMibIssue.getMIBPath() + "/verticals/" + verticalId;
		size = new IssueSize(mMibIssue.getIssueHeight(), mMibIssue.getIssueWidth());
		// Unlike issue pages, overlays get no favorite callbacks, a zero margin and bookmarks
		// turned off, and their name is looked up from the link.
		fragment = VerticalFragment.newInstance(position, verticalPath, null, mMibIssue.getIssueGUID(),
				mMibIssue.getMIBPath(), 0f, mMibIssue.getVerticalNameFromLink(verticalId), size,
				mMibIssue.isDeckViewSlideIndicatorsDisabled(), mMibIssue.isVerticalsCompact(), false,
				mMibIssue.getVersion(), mMibIssue.getOrientation(), true, mMibIssue);

		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		// The cast relies on every page fragment being a VerticalFragment, which holds because
		// getItem builds only those.
		VerticalFragment fragment = (VerticalFragment) super.instantiateItem(collection, position);

		if (fragment != null) {
			fragment.getView();
		}

		LogUtils.d(LOG_TAG, "instantiateItem " + position);
		mPageReferenceMap.put(position, fragment);

		return fragment;
	}

	@Override
	public void restoreState(Parcelable p, ClassLoader loader) {
		VerticalFragment fragment;
		Bundle bundle;
		int fragId;

		super.restoreState(p, loader);

		if (p != null) {
			bundle = (Bundle) p;
			// Rebuilds the map from the superclass's keys made of "f" and the page index, keeping
			// only fragments the manager still returns.
			mPageReferenceMap.clear();
			for (String k : bundle.keySet()) {
				if (k.startsWith("f")) {
					fragId = Integer.parseInt(k.substring(1));
					fragment = (VerticalFragment) mFragmentManager.getFragment(bundle, k);
					if (fragment != null) {
						mPageReferenceMap.put(fragId, fragment);
					}
				}
			}
		}
	}

	public void setMIBIssue(MIBIssue mibIssue) {
		mMibIssue = mibIssue;
	}

}
