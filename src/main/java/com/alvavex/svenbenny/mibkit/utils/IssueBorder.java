/*
 * Computes border sizes from an issue size and the screen size by halving the difference, and
 * clamps negative results to zero.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.DisplayMetrics;

public class IssueBorder {
	
	public int mBorderHeight = 0;
	public int mBorderWidth = 0;
	public int mIssueHeight = 0;
	public int mIssueWidth = 0;

	public IssueBorder(DisplayMetrics displaymetrics, int bCrop,
			int issueMaxHeight, int issueMaxWidth) {

		mIssueHeight = issueMaxHeight;
		mIssueWidth = issueMaxWidth;
		// For example, an issue height of 1200 on a 1000-pixel-tall screen gives (1200 - 1000) / 2
		// = 100; a taller screen gives a negative value, which is set to 0 below.
		mBorderHeight = (mIssueHeight - displaymetrics.heightPixels) / 2;

		if (bCrop == 1) {
			mBorderWidth = (mIssueHeight - Math.min(displaymetrics.widthPixels,
					mIssueWidth)) / 2;
		} else {
			mBorderWidth = (mIssueHeight - Math.min(
					displaymetrics.widthPixels, mIssueHeight)) / 2;
		}

		if (mBorderHeight < 0)
			mBorderHeight = 0;
		if (mBorderWidth < 0)
			mBorderWidth = 0;
	}
	
	/**
	 * Takes the plain screen width and height, then the issue width before its height, which is
	 * the reverse of the first constructor's order for the issue arguments.
	 */
	public IssueBorder(int displaymetrics_width, int displaymetrics_height, int bCrop,
			int issueMaxWidth, int issueMaxHeight) {

		mIssueHeight = issueMaxHeight;
		mIssueWidth = issueMaxWidth;
		mBorderHeight = (mIssueHeight - displaymetrics_height) / 2;

		if (bCrop == 1) {
			mBorderWidth = (mIssueHeight - Math.min(displaymetrics_width,
					mIssueWidth)) / 2;
		} else {
			mBorderWidth = (mIssueHeight - Math.min(displaymetrics_width, mIssueHeight)) / 2;
		}

		if (mBorderHeight < 0)
			mBorderHeight = 0;
		if (mBorderWidth < 0)
			mBorderWidth = 0;
	}

}
