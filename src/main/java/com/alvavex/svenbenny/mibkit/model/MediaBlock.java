/*
 * Describes one media item: an id, a media type code, an autostart mode, playback flags, position
 * and size, and issue and vertical identifiers. It can be written to and rebuilt from a Parcel,
 * and equals and hashCode compare it by value. getView builds a view only for inline media (type
 * 0): it creates an AlvaVexVideoView on the first call, caches it in mVideoView, and reuses it on
 * later calls. A completion listener may hide the view and send an analytics event, and a touch
 * listener toggles between play and pause. equals and hashCode cover the fields that are parcelled
 * and leave out the cached view.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

public class MediaBlock extends AbstractBlockItem {

	/**
	 * Codes stored in mMediaType; getMediaTypeFromString maps a name or a digit string to one of
	 * them.
	 */
	public static final int MEDIA_TYPE_AUDIO = 3;
	public static final int MEDIA_TYPE_FULLSCREEN = 2;
	public static final int MEDIA_TYPE_INLINE = 0;
	public static final int MEDIA_TYPE_POPUP = 1;
	public static final int MEDIA_TYPE_SOUNDEFFECT = 4;

	/**
	 * Codes stored in mAutoStart; setAutoStart turns 2 into AUTOPLAY_INVIEW, so the setter never
	 * stores 2.
	 */
	public static final int AUTOPLAY_NONE = 0;
	public static final int AUTOPLAY_INVIEW = 1;

	public static final int AUTOPLAY_ONCE_VERTICAL = 3;
	public static final int AUTOPLAY_ONCE_ISSUE = 4;

	public String mId;
	public int mMediaType;
	public int mAutoStart;
	public boolean mHideMediaAtEnd;
	public boolean mRepeatMediaAtEnd;
	public boolean mAddToPlayList;
	public boolean mRestartOnToggle;
	public int mX;
	public int mY;
	public int mHeight;
	public int mWidth;

	/**
	 * Created by the first getView call for inline media and reused afterwards. It is not
	 * parcelled and not compared, so an unparcelled copy starts with null here and builds its own
	 * view.
	 */
	public AlvaVexVideoView mVideoView;

	public String mIssueGuid;
	public String mVerticalId;

	public static final Parcelable.Creator<MediaBlock> CREATOR = new Parcelable.Creator() {
		public MediaBlock createFromParcel(Parcel parcel) {
			return new MediaBlock(parcel);
		}

		public MediaBlock[] newArray(int size) {
			return new MediaBlock[size];
		}
	};

	/**
	 * Fields not set here keep Java defaults, so mMediaType is 0 (inline), mRestartOnToggle is
	 * false and position and size are zero.
	 */
	public MediaBlock() {
		this.mId = null;

		this.mAutoStart = 0x0;
		this.mHideMediaAtEnd = false;
		this.mRepeatMediaAtEnd = false;
		this.mAddToPlayList = false;

		this.mVideoView = null;

		mIssueGuid = null;
		mVerticalId = null;
	}

	public MediaBlock(Parcel parcel) {
		this.readFromParcel(parcel);
	}

	/**
	 * Names are matched without regard to case, and digits are accepted as well; for example
	 * "PopUp" and "1" both give 1. Null, an empty string or an unknown value such as "5" gives -1,
	 * which matches no type constant.
	 */
	public static int getMediaTypeFromString(String string) {
		if (string != null) {
			if (string.equalsIgnoreCase("inline"))
				return 0x0;

			if (string.equalsIgnoreCase("popup"))
				return 0x1;

			if (string.equalsIgnoreCase("fullscreen"))
				return 0x2;

			if (string.equalsIgnoreCase("audio"))
				return 0x3;

			if (string.equalsIgnoreCase("soundeffect"))
				return 0x4;

			if (string.equalsIgnoreCase("0"))
				return 0x0;

			if (string.equalsIgnoreCase("1"))
				return 0x1;

			if (string.equalsIgnoreCase("2"))
				return 0x2;

			if (string.equalsIgnoreCase("3"))
				return 0x3;

			if (string.equalsIgnoreCase("4"))
				return 0x4;
		}

		return -1;
	}

	/**
	 * Reads in the same order writeToParcel writes; a change to one method must be repeated at the
	 * same position in the other.
	 */
	private void readFromParcel(Parcel in) {

		this.mUri = in.readParcelable(Uri.class.getClassLoader());
		this.mId = in.readString();
		this.mMediaType = in.readInt();
		this.mAutoStart = in.readInt();

		this.mHideMediaAtEnd = in.readByte() > 0;
		this.mRepeatMediaAtEnd = in.readByte() > 0;
		this.mAddToPlayList = in.readByte() > 0;
		this.mRestartOnToggle = in.readByte() > 0;

		this.mX = in.readInt();
		this.mY = in.readInt();
		this.mHeight = in.readInt();
		this.mWidth = in.readInt();

		mIssueGuid = in.readString();
		mVerticalId = in.readString();
	}

	/**
	 * The classes must match exactly, so an instance of a subclass never equals a MediaBlock.
	 * Strings and the inherited mUri are compared in a null-safe way, and mVideoView is ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || MediaBlock.class != o.getClass())
			return false;

		MediaBlock that = (MediaBlock) o;

		if (mUri != null ? !mUri.equals(that.mUri) : that.mUri != null)
			return false;
		if (mId != null ? !mId.equals(that.mId) : that.mId != null)
			return false;
		if (mMediaType != that.mMediaType)
			return false;
		if (mAutoStart != that.mAutoStart)
			return false;
		if (mHideMediaAtEnd != that.mHideMediaAtEnd)
			return false;
		if (mRepeatMediaAtEnd != that.mRepeatMediaAtEnd)
			return false;
		if (mAddToPlayList != that.mAddToPlayList)
			return false;
		if (this.mRestartOnToggle != that.mRestartOnToggle)
			return false;
		if (mX != that.mX)
			return false;
		if (mY != that.mY)
			return false;
		if (mHeight != that.mHeight)
			return false;
		if (mWidth != that.mWidth)
			return false;
		if (mIssueGuid != null ? !mIssueGuid.equals(that.mIssueGuid) : that.mIssueGuid != null)
			return false;
		if (mVerticalId != null ? !mVerticalId.equals(that.mVerticalId) : that.mVerticalId != null)
			return false;

		return true;
	}

	public int getAutoStart() {
		return this.mAutoStart;
	}

	public int getHeight() {
		return this.mHeight;
	}

	public String getId() {
		return this.mId;
	}

	public String getIssueGuid() {
		return this.mIssueGuid;
	}

	public int getMediaType() {
		return this.mMediaType;
	}

	public String getVerticalId() {
		return this.mVerticalId;
	}

	public View getView(Context applicationContext) {
		View result = null;
		// Only inline media gets a view; for every other type this method returns null.
		if (this.mMediaType == 0x0) {

			// Source, looping and the completion listener are set only when the view is first
			// created, so later changes to mUri or mRepeatMediaAtEnd do not reach a cached view.
			if (this.mVideoView == null) {
				this.mVideoView = new AlvaVexVideoView(applicationContext);
				this.mVideoView.setSource(mUri);
				this.mVideoView.setLooping(this.mRepeatMediaAtEnd);
				this.mVideoView
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								if (MediaBlock.this.mHideMediaAtEnd)
									MediaBlock.this.mVideoView
											.setVisibility(View.GONE);

								// Analytics are sent only when neither the issue guid nor the
								// vertical id is the string "0"; the call passes both identifiers,
								// the id and the number 2.
								if (!MediaBlock.this.mIssueGuid.equals("0")
										&& !MediaBlock.this.mVerticalId
												.equals("0")) {
									VerticalActionHandler.sendVideoAnalytics(
											getIssueGuid(), getVerticalId(),
											getId(),
											2);
								}
							}
						});
			}

			// This listener is set again on every call and replaces the one set before. For its
			// own view while that view is visible, it consumes every event, including ACTION_DOWN,
			// so the later ACTION_UP also arrives, and it toggles play and pause on ACTION_UP. In
			// all other cases it returns false and lets the event pass on.
			this.mVideoView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if ((MediaBlock.this.mVideoView == v)
							&& (MediaBlock.this.mVideoView.getVisibility() == View.VISIBLE)) {

						if (event.getAction() == MotionEvent.ACTION_UP) {
							AlvaVexVideoView video = (AlvaVexVideoView) v;
							if (video.isPlaying())
								video.pause();
							else
								video.start();
						}
						return true;
					}
					return false;
				}
			});

			this.mVideoView.setEnabled(true);
			this.mVideoView.setClickable(false);
			result = this.mVideoView;
		}

		// An id is assigned only when the view has none (-1 is View.NO_ID), so an id set elsewhere
		// is kept; the new id is derived from mId.
		if ((result != null) && (result.getId() == -1))
			result.setId(getViewId());

		return result;
	}

	public int getViewId() {
		// Derives the integer view id from the mId string through RenderUtils.
		return RenderUtils.getValidHashIdFromString(mId);
	}

	public int getWidth() {
		return this.mWidth;
	}

	public int getX() {
		return this.mX;
	}

	public int getY() {
		return this.mY;
	}

	/**
	 * Folds the same fields equals compares, in the same order, with multiplier 31; null becomes 0
	 * and a boolean becomes 1 or 0, so equal blocks always get equal hashes. For example, with a
	 * null uri and id and mMediaType 2, the result goes 0, 0, 2, then 62 after adding an
	 * mAutoStart of 0.
	 */
	@Override
	public int hashCode() {
		int result = mUri != null ? mUri.hashCode() : 0;
		result = 31 * result + (mId != null ? mId.hashCode() : 0);
		result = 31 * result + mMediaType;
		result = 31 * result + mAutoStart;
		result = 31 * result + (mHideMediaAtEnd ? 1 : 0);
		result = 31 * result + (mRepeatMediaAtEnd ? 1 : 0);
		result = 31 * result + (mAddToPlayList ? 1 : 0);
		result = 31 * result + (this.mRestartOnToggle ? 1 : 0);
		result = 31 * result + mX;
		result = 31 * result + mY;
		result = 31 * result + mHeight;
		result = 31 * result + mWidth;
		result = 31 * result + (mIssueGuid != null ? mIssueGuid.hashCode() : 0);
		result = 31 * result
				+ (mVerticalId != null ? mVerticalId.hashCode() : 0);
		return result;
	}

	public boolean isAddToPlayList() {
		return this.mAddToPlayList;
	}

	public boolean isHideMediaAtEnd() {
		return this.mHideMediaAtEnd;
	}

	public boolean isRepeatMediaAtEnd() {
		return this.mRepeatMediaAtEnd;
	}

	public boolean isRestartOnToggle() {
		return this.mRestartOnToggle;
	}

	public void setAddToPlayList(boolean addToPlayList) {
		mAddToPlayList = addToPlayList;
	}

	public void setAutoStart(int autoStart) {
		this.mAutoStart = autoStart;

		// An autostart value of 2 is treated as AUTOPLAY_INVIEW.
		if (autoStart == 2)
			this.mAutoStart = 1;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void setHideMediaAtEnd(boolean hideMediaAtEnd) {
		this.mHideMediaAtEnd = hideMediaAtEnd;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public void setIssueGuid(String issueGuid) {
		this.mIssueGuid = issueGuid;
	}

	public void setMediaType(int mediaType) {
		mMediaType = mediaType;
	}

	public void setRepeatMediaAtEnd(boolean repeatMediaAtEnd) {
		mRepeatMediaAtEnd = repeatMediaAtEnd;
	}

	public void setRestartOnToggle(boolean restartOnToggle) {
		this.mRestartOnToggle = restartOnToggle;
	}

	public void setVerticalId(String verticalId) {
		this.mVerticalId = verticalId;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setX(int x) {
		mX = x;
	}

	public void setY(int y) {
		mY = y;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) {
		// Must mirror readFromParcel field for field. Parcel.writeString accepts null and
		// readString returns it as null, so null ids and identifiers survive the round trip.
		dest.writeParcelable(this.mUri, parcelableFlags);

		dest.writeString(this.mId);
		dest.writeInt(this.mMediaType);
		dest.writeInt(this.mAutoStart);

		dest.writeByte(this.mHideMediaAtEnd ? (byte) 1 : 0);
		dest.writeByte(this.mRepeatMediaAtEnd ? (byte) 1 : 0);
		dest.writeByte(this.mAddToPlayList ? (byte) 1 : 0);
		dest.writeByte(this.mRestartOnToggle ? (byte) 1 : 0);

		dest.writeInt(this.mX);
		dest.writeInt(this.mY);
		dest.writeInt(this.mHeight);
		dest.writeInt(this.mWidth);

		dest.writeString(mIssueGuid);
		dest.writeString(mVerticalId);
	}
}
