/*
 * Builds one fragment per vertical of an issue for a state-saving pager, and maps pages to
 * verticals in reverse order when reading backwards. If an issue URL is set and a vertical is not
 * yet on disk, that page gets a loading fragment and a download request is posted on the EventBus;
 * otherwise a VerticalFragment is built with the issue's layout options. Created VerticalFragments
 * are tracked by position so callers can reach them, and that map is rebuilt from the fragment
 * manager's saved keys after a restore. Loading fragments report POSITION_NONE, so a data-set
 * change lets the pager replace them, and the replacement is the full fragment once the vertical
 * is on disk.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.fragments.VerticalLoadingFragment;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences;

import de.greenrobot.event.EventBus;

public class IssueViewerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Live VerticalFragments by page position; loading fragments are never added.
	 */
	public SparseArray<VerticalFragment> mPageReferenceMap;
	public MIBIssue mMibIssue;
	public boolean mReadMibBackwards;
	public FavoriteCallbacks mFavoriteCallbacks;
	public Context mContext;
	public String mIssueUrl;
	public String mUserAgent;
	public static String LOG_TAG = "IssueViewerAdapter";
	public FragmentManager mFragmentManager;

	/**
	 * rtl turns on backwards reading, which reverses the page-to-vertical mapping in getItem and
	 * destroyItem.
	 */
	public IssueViewerAdapter(FragmentManager fm, MIBIssue mibIssue, FavoriteCallbacks callbacks, Context context,
			String url, String userAgent, boolean rtl) {
		super(fm);

		mFragmentManager = fm;
		mMibIssue = mibIssue;
		mReadMibBackwards = rtl;
		mFavoriteCallbacks = callbacks;
		mPageReferenceMap = new SparseArray<VerticalFragment>();
		mContext = context;
		mIssueUrl = url;
		mUserAgent = userAgent;
	}

	/**
	 * Vertical content is looked for under the issue's MIB path, in a verticals folder, by the
	 * element's link.
	 */
	private VerticalFragment createVerticalFragment(int position, VerticalListElement listElement) {
		String verticalPath = mMibIssue.getMIBPath() + "/verticals/" + listElement.getLink();
		IssueSize size = new IssueSize(mMibIssue.getIssueHeight(), mMibIssue.getIssueWidth());
		VerticalFragment fragment = VerticalFragment.newInstance(position, verticalPath, mFavoriteCallbacks,
				mMibIssue.getIssueGUID(), mMibIssue.getMIBPath(), mMibIssue.getHotZoneMargin(), listElement.getName(),
				size, mMibIssue.isDeckViewSlideIndicatorsDisabled(), mMibIssue.isVerticalsCompact(),
				mMibIssue.isBookmarksEnabled(), mMibIssue.getVersion(), mMibIssue.getOrientation(), mMibIssue);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		LogUtils.d(LOG_TAG, "destroyItem p: " + position + " o: " + view.toString());
		// The superclass handles fragment removal and state saving; the map entry is removed too,
		// so getFragment does not return a destroyed page.
		super.destroyItem(collection, position, view);
		mPageReferenceMap.remove(position);

		// A discarded loading page is announced with its vertical's link, using the same mirrored
		// index as getItem so the link matches the page.
		if (VerticalLoadingFragment.class.isInstance(view)) {
			if (mReadMibBackwards) {
				// mirror the page position onto the vertical list when reading backwards
				int unrevertedPos = mMibIssue.getVerticalList().size() - position - 1;
				EventBus.getDefault().post(
						new VerticalDownloadListenerEvent(1, (VerticalLoadingFragment) view, mIssueUrl, mMibIssue
								.getVerticalList().get(unrevertedPos).getLink()));
			} else {
				EventBus.getDefault().post(
						new VerticalDownloadListenerEvent(1, (VerticalLoadingFragment) view, mIssueUrl, mMibIssue
								.getVerticalList().get(position).getLink()));
			}
		}
	}

	@Override
	public int getCount() {
		// Zero when no issue is set.
		return mMibIssue != null ? mMibIssue.getVerticalList().size() : 0;
	}

	public VerticalFragment getFragment(int position) {
		// Null for a page that is not instantiated or that holds a loading fragment.
		return mPageReferenceMap.get(position);
	}

	@Override
	public Fragment getItem(int position) {
		String verticalLink = "";
		LogUtils.d(LOG_TAG, "getItem: " + position);
		Fragment fragment;
		VerticalListElement element;

		// With five verticals and backwards reading, page 0 shows vertical 4 and page 4 shows
		// vertical 0.
		if (mReadMibBackwards) {
			// mirror the page position onto the vertical list when reading backwards
			int unrevertedPos = mMibIssue.getVerticalList().size() - position - 1;
			element = mMibIssue.getVerticalList().get(unrevertedPos);
		} else {
			element = mMibIssue.getVerticalList().get(position);
		}
		verticalLink = element.getLink();

		// No loading page is used without an issue URL, so the full fragment is built whether or
		// not the vertical is on disk.
		if (mIssueUrl != null && !MIBDownloadService.isVerticalDownloaded(mMibIssue.getMIBPath(), verticalLink)) {
			PreviewProductSharedPreferences prefs = new PreviewProductSharedPreferences(mContext);
			// The loading fragment also receives getCount() - position and getCount() + 3; with
			// five verticals and page 1 these are 4 and 8.
			VerticalLoadingFragment loadingFragment = VerticalLoadingFragment.newInstance(
					element.getName(),
					element.getLink(), mMibIssue.isVerticalsCompact(), position,
					mMibIssue.getMIBPath(), mIssueUrl, mUserAgent, getCount() - position, getCount() + 3,
					prefs.getPreviewEnabled(), prefs.getProductPreview(), prefs.getProductEntitled(),
					prefs.getProductVerticalIndex());

			// The download request carries the same values and preview settings, plus the loading
			// fragment itself.
			EventBus.getDefault().post(
					new DownloadVerticalEvent(mIssueUrl, mUserAgent, mMibIssue.getMIBPath(), element.getLink(),
							loadingFragment, getCount() - position, prefs.getPreviewEnabled(),
							prefs.getProductPreview(), prefs.getProductEntitled(), prefs.getProductVerticalIndex()));
			fragment = loadingFragment;
		} else {
			// Resolves the same element as above, since getCount() - position - 1 equals the
			// mirrored index whenever an issue is set.
			VerticalListElement verticalElement = mReadMibBackwards ? mMibIssue.getVerticalList().get(
					getCount() - position - 1) : mMibIssue.getVerticalList().get(position);
			fragment = createVerticalFragment(position, verticalElement);
		}

		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop loading pages and request them again on
		// notifyDataSetChanged, while full pages stay in place.
		if (VerticalLoadingFragment.class.isInstance(object)) {
			return POSITION_NONE;
		}
		return POSITION_UNCHANGED;

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		VerticalFragment vfrag;
		LogUtils.d(LOG_TAG, "instantiateItem " + position);
		Object obj = super.instantiateItem(container, position);

		// Only full fragments are tracked, and callbacks are set on every instantiation, including
		// fragments the superclass reuses or restores instead of creating them through getItem.
		if (VerticalFragment.class.isInstance(obj)) {
			vfrag = (VerticalFragment) obj;

			vfrag.setFavoriteCallbacks(mFavoriteCallbacks);

			mPageReferenceMap.put(position, vfrag);
		}

		return obj;
	}

	@Override
	public void restoreState(Parcelable p, ClassLoader loader) {
		VerticalFragment fragment;
		Bundle bundle;
		Fragment frag;
		int fragId;

		super.restoreState(p, loader);

		if (p != null) {
			bundle = (Bundle) p;
			// The superclass saves fragments under keys made of "f" and the page index, so those
			// keys rebuild the map; loading fragments found there are skipped.
			mPageReferenceMap.clear();
			for (String k : bundle.keySet()) {
				if (k.startsWith("f")) {
					fragId = Integer.parseInt(k.substring(1));
					frag = mFragmentManager.getFragment(bundle, k);

					if (frag != null && VerticalFragment.class.isInstance(frag)) {
						fragment = (VerticalFragment) frag;
						mPageReferenceMap.put(fragId, fragment);
					}
				}
			}
		}
	}

	/**
	 * Does not refresh pages by itself; the pager picks up the new issue only after the adapter is
	 * notified of a change.
	 */
	public void setMIBIssue(MIBIssue mibIssue) {
		mMibIssue = mibIssue;
	}

}
