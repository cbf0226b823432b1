/*
 * Holds the settings of an image sequence: a list of image paths plus flags and numbers for tap,
 * swipe, autoplay, looping, frame rate and order. It can be written to and rebuilt from an Android
 * Parcel, and getView turns it into an ImageSequenceView. getView reads the values through the
 * getters at call time and passes the view a fresh array of paths and plain values, so later
 * changes to this object do not reach a view that already exists. The Parcel stores values by
 * position, so writeToParcel and readFromParcel must keep the same field order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageSequenceBlock extends AbstractBlockItem {
	/**
	 * Android calls this to rebuild instances from a Parcel; it hands the parcel to the Parcel
	 * constructor, which reads the fields back in the order they were written.
	 */
	public static final Parcelable.Creator<ImageSequenceBlock> CREATOR = new Parcelable.Creator() {
		public ImageSequenceBlock createFromParcel(Parcel parcel) {
			return new ImageSequenceBlock(parcel);
		}

		public ImageSequenceBlock[] newArray(int size) {
			return new ImageSequenceBlock[size];
		}
	};
	public int mAutoplayDelay;

	/**
	 * Paths in their stored order; getView reverses only a copy, so the order kept here does not
	 * change when mReverseImageOrder is set.
	 */
	public ArrayList<String> mImagePaths;
	public int mFps;
	public boolean mLoopEnabled;
	public boolean mAutoplay;

	public boolean mSwipeEnabled;
	public boolean mAutoplayStopAtLast;
	public boolean mTapEnabled;
	public boolean mReverseImageOrder;

	public int mNumOfAssets;

	public boolean mSwipeStopAtFirstLastImage;

	public int mLoopCount;

	/**
	 * Every feature starts off and every number at zero, except that looping is on and the path
	 * list is an empty list, so addImagePath works right after construction.
	 */
	public ImageSequenceBlock() {
		this.mNumOfAssets = 0;
		this.mTapEnabled = false;
		this.mSwipeEnabled = false;
		this.mSwipeStopAtFirstLastImage = false;
		this.mAutoplay = false;
		this.mAutoplayDelay = 0;
		this.mAutoplayStopAtLast = false;
		this.mFps = 0;
		this.mLoopCount = 0;
		this.mReverseImageOrder = false;
		this.mImagePaths = new ArrayList<String>();
		this.mLoopEnabled = true;
	}

	/**
	 * This constructor does not run the default one; every field is taken from the parcel.
	 */
	public ImageSequenceBlock(Parcel parcel) {
		this.readFromParcel(parcel);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: uri, asset count, tap, swipe, swipe-stop,
	 * autoplay, delay, stop-at-last, fps, loop count, reverse, paths, loop-enabled. A field added
	 * to one method must go at the same position in the other, or every later value is read from
	 * the wrong place.
	 */
	private void readFromParcel(Parcel in) {

		this.mUri = in.readParcelable(Uri.class.getClassLoader());
		this.mNumOfAssets = in.readInt();
		// Each boolean is stored as one byte, and any positive byte reads back as true.
		this.mTapEnabled = in.readByte() > 0;
		this.mSwipeEnabled = in.readByte() > 0;
		this.mSwipeStopAtFirstLastImage = in.readByte() > 0;
		this.mAutoplay = in.readByte() > 0;
		this.mAutoplayDelay = in.readInt();
		this.mAutoplayStopAtLast = in.readByte() > 0;
		this.mFps = in.readInt();
		this.mLoopCount = in.readInt();
		this.mReverseImageOrder = in.readByte() > 0;
		mImagePaths = in.readArrayList(String.class.getClassLoader());
		this.mLoopEnabled = in.readByte() > 0;
	}

	public void addImagePath(String path) {
		mImagePaths.add(path);
	}

	public int getAutoplayDelay() {
		return mAutoplayDelay;
	}

	public int getFps() {
		return mFps;
	}

	/**
	 * Returns the live list, not a copy, so a caller that changes it changes this block's paths.
	 */
	public List<String> getImagePaths() {
		return this.mImagePaths;
	}

	public int getLoopCount() {
		return this.mLoopCount;
	}

	public int getNumOfAssets() {
		return mNumOfAssets;
	}

	/**
	 * The view receives a reversed copy when the reverse flag is set, for example stored [a, b, c]
	 * gives the view [c, b, a]. The autoplay flag, autoplay delay and asset count are not passed
	 * to the view here.
	 */
	public View getView(Context applicationContext) {
		ArrayList<String> list = new ArrayList<String>(mImagePaths);
		if (isReverseImageOrder())
			Collections.reverse(list);
		ImageSequenceView result = new ImageSequenceView(
				list.toArray(new String[list.size()]), getFps(),
				applicationContext, isAutoplayStopAtLast(),
				isSwipeStopAtFirstLastImage(), isSwipeEnabled(),
				getLoopCount(), isTapEnabled(), isLoopEnabled());
		return result;
	}

	public boolean isAutoplay() {
		return mAutoplay;
	}

	public boolean isAutoplayStopAtLast() {
		return mAutoplayStopAtLast;
	}

	public boolean isLoopEnabled() {
		return this.mLoopEnabled;
	}

	public boolean isReverseImageOrder() {
		return this.mReverseImageOrder;
	}

	public boolean isSwipeEnabled() {
		return mSwipeEnabled;
	}

	public boolean isSwipeStopAtFirstLastImage() {
		return mSwipeStopAtFirstLastImage;
	}

	public boolean isTapEnabled() {
		return mTapEnabled;
	}

	public void setAutoplay(boolean autoplay) {
		mAutoplay = autoplay;
	}

	public void setAutoplayDelay(int autoplayDelay) {
		mAutoplayDelay = autoplayDelay;
	}

	public void setAutoplayStopAtLast(boolean autoplayStopAtLast) {
		mAutoplayStopAtLast = autoplayStopAtLast;
	}

	public void setFps(int fps) {
		mFps = fps;
	}

	public void setLoopCount(int loopCount) {
		this.mLoopCount = loopCount;
	}

	public void setLoopEnabled(boolean loopEnabled) {
		this.mLoopEnabled = loopEnabled;
	}

	public void setNumOfAssets(int numOfAssets) {
		mNumOfAssets = numOfAssets;
	}

	public void setReverseImageOrder(boolean reverseImageOrder) {
		this.mReverseImageOrder = reverseImageOrder;
	}

	public void setSwipeEnabled(boolean swipeEnabled) {
		mSwipeEnabled = swipeEnabled;
	}

	public void setSwipeStopAtFirstLastImage(boolean swipeStopAtFirstLastImage) {
		mSwipeStopAtFirstLastImage = swipeStopAtFirstLastImage;
	}

	public void setTapEnabled(boolean tapEnabled) {
		mTapEnabled = tapEnabled;
	}

	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) {
		// The write order must match readFromParcel; booleans become a single byte of 1 or 0.
		dest.writeParcelable(this.mUri, parcelableFlags);
		dest.writeInt(this.mNumOfAssets);
		dest.writeByte(this.mTapEnabled ? (byte) 1 : 0);
		dest.writeByte(this.mSwipeEnabled ? (byte) 1 : 0);
		dest.writeByte(this.mSwipeStopAtFirstLastImage ? (byte) 1 : 0);
		dest.writeByte(this.mAutoplay ? (byte) 1 : 0);
		dest.writeInt(this.mAutoplayDelay);
		dest.writeByte(this.mAutoplayStopAtLast ? (byte) 1 : 0);
		dest.writeInt(this.mFps);
		dest.writeInt(this.mLoopCount);
		dest.writeByte(this.mReverseImageOrder ? (byte) 1 : 0);
		dest.writeList(mImagePaths);
		dest.writeByte(this.mLoopEnabled ? (byte) 1 : 0);
	}
}
