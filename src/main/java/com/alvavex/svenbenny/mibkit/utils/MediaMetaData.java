/*
 * Holds the metadata of one media source as the raw strings MediaMetadataRetriever returns, so it
 * can be carried inside a Parcel and compared by value. setData fills the fields from a retriever
 * that the caller has already pointed at a source. The Parcel constructor and CREATOR rebuild an
 * instance from the exact sequence that writeToParcel produced. equals and hashCode both cover all
 * 23 fields with null-tolerant comparisons, so instances with the same extracted strings behave as
 * the same key in maps and sets.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaMetaData implements Parcelable {

	/**
	 * Every value stays as the retriever's string, for example duration as milliseconds in text.
	 * None is parsed, and any key the source does not provide leaves its field null.
	 */
	public String mDate;
	public String mCompilation;
	public String mLocation;
	public String mMimeType;
	public String mDuration;
	public String mWidth;
	public String mHeight;
	public String mRotation;
	public String mAuthor;
	public String mAlbum;
	public String mYear;
	public String mAlbumArtist;
	public String mGenre;
	public String mWriter;
	public String mHasVideo;
	public String mTitle;
	public String mDiscNumber;
	public String mHasAudio;
	public String mBitrate;
	public String mArtist;
	public String mNumTracks;
	public String mComposer;
	public String mTrackNumber;

    /**
     * The retriever must already have a data source set. Each extractMetadata call reads one key,
     * and every field is overwritten, including with null, so a second call fully replaces earlier
     * values.
     */
    public void setData(MediaMetadataRetriever mmr) {
        mTrackNumber = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        mAlbum = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        mArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        mAuthor = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        mComposer = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
        mDate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        mGenre = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        mTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        mYear = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        mDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        mNumTracks = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
        mWriter = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER);
        mMimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        mAlbumArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        mDiscNumber = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
        mCompilation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION);
        mHasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        mHasVideo = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        mWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        mHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        mBitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        mLocation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
        // Rotation is read only on API 17 and above; on older devices mRotation keeps its previous
        // value, which is null for a new instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        mRotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		}
    }
	
	@Override
    public int describeContents() {
        // Nothing here is a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format. readFromParcel must read the same 23
        // strings in the same order, and any new field must be inserted at matching positions in
        // both methods, or every later field shifts. writeString accepts null, which reads back as
        // null.
        dest.writeString(mTitle);
        dest.writeString(mAlbum);
        dest.writeString(mAlbumArtist);
        dest.writeString(mArtist);
        dest.writeString(mAuthor);
        dest.writeString(mBitrate);
        dest.writeString(mTrackNumber);
        dest.writeString(mCompilation);
        dest.writeString(mComposer);
        dest.writeString(mDate);
        dest.writeString(mDiscNumber);
        dest.writeString(mDuration);
        dest.writeString(mGenre);
        dest.writeString(mHasAudio);
        dest.writeString(mHasVideo);
        dest.writeString(mLocation);
        dest.writeString(mMimeType);
        dest.writeString(mNumTracks);
        dest.writeString(mHeight);
        dest.writeString(mRotation);
        dest.writeString(mWidth);
        dest.writeString(mWriter);
        dest.writeString(mYear);
    }

    /**
     * Android's Parcelable machinery looks up this field by the name CREATOR; without it an
     * instance cannot be read back from a Parcel or Bundle.
     */
    public static final Parcelable.Creator<MediaMetaData> CREATOR = new Parcelable.Creator<MediaMetaData>() {
        @Override
        public MediaMetaData createFromParcel(Parcel source) {
            return new MediaMetaData(source);
        }

        @Override
        public MediaMetaData[] newArray(int size) {
            return new MediaMetaData[size];
        }
    };

    /**
     * Empty instance to be filled afterwards through setData or direct field assignment.
     */
    public MediaMetaData() {

    }

    /**
     * Reading starts at the parcel's current position, which must be the first string written by
     * writeToParcel.
     */
    public MediaMetaData(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * This method read data from parcel
     */
    private void readFromParcel(Parcel parcel) {
        // Mirrors writeToParcel exactly, title first and year last.
        mTitle = parcel.readString();
        mAlbum = parcel.readString();
        mAlbumArtist = parcel.readString();
        mArtist = parcel.readString();
        mAuthor = parcel.readString();
        mBitrate = parcel.readString();
        mTrackNumber = parcel.readString();
        mCompilation = parcel.readString();
        mComposer = parcel.readString();
        mDate = parcel.readString();
        mDiscNumber = parcel.readString();
        mDuration = parcel.readString();
        mGenre = parcel.readString();
        mHasAudio = parcel.readString();
        mHasVideo = parcel.readString();
        mLocation = parcel.readString();
        mMimeType = parcel.readString();
        mNumTracks = parcel.readString();
        mHeight = parcel.readString();
        mRotation = parcel.readString();
        mWidth = parcel.readString();
        mWriter = parcel.readString();
        mYear = parcel.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means a subclass instance never equals a MediaMetaData, which
        // keeps equals symmetric.
        if (o == null || MediaMetaData.class != o.getClass()) return false;

        MediaMetaData that = (MediaMetaData) o;

        // Each check treats two nulls as equal and null against a value as different; the first
        // mismatch returns false, so the order of checks only affects speed.
        if (mAlbum != null ? !mAlbum.equals(that.mAlbum) : that.mAlbum != null) return false;
        if (mAlbumArtist != null ? !mAlbumArtist.equals(that.mAlbumArtist) : that.mAlbumArtist != null)
            return false;
        if (mArtist != null ? !mArtist.equals(that.mArtist) : that.mArtist != null) return false;
        if (mAuthor != null ? !mAuthor.equals(that.mAuthor) : that.mAuthor != null) return false;
        if (mBitrate != null ? !mBitrate.equals(that.mBitrate) : that.mBitrate != null)
            return false;
        if (mCompilation != null ? !mCompilation.equals(that.mCompilation) : that.mCompilation != null)
            return false;
        if (mComposer != null ? !mComposer.equals(that.mComposer) : that.mComposer != null)
            return false;
        if (mDate != null ? !mDate.equals(that.mDate) : that.mDate != null) return false;
        if (mDiscNumber != null ? !mDiscNumber.equals(that.mDiscNumber) : that.mDiscNumber != null)
            return false;
        if (mDuration != null ? !mDuration.equals(that.mDuration) : that.mDuration != null)
            return false;
        if (mGenre != null ? !mGenre.equals(that.mGenre) : that.mGenre != null) return false;
        if (mHasAudio != null ? !mHasAudio.equals(that.mHasAudio) : that.mHasAudio != null)
            return false;
        if (mHasVideo != null ? !mHasVideo.equals(that.mHasVideo) : that.mHasVideo != null)
            return false;
        if (mHeight != null ? !mHeight.equals(that.mHeight) : that.mHeight != null) return false;
        if (mLocation != null ? !mLocation.equals(that.mLocation) : that.mLocation != null)
            return false;
        if (mMimeType != null ? !mMimeType.equals(that.mMimeType) : that.mMimeType != null)
            return false;
        if (mNumTracks != null ? !mNumTracks.equals(that.mNumTracks) : that.mNumTracks != null)
            return false;
        if (mRotation != null ? !mRotation.equals(that.mRotation) : that.mRotation != null)
            return false;
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
        if (mTrackNumber != null ? !mTrackNumber.equals(that.mTrackNumber) : that.mTrackNumber != null)
            return false;
        if (mWidth != null ? !mWidth.equals(that.mWidth) : that.mWidth != null) return false;
        if (mWriter != null ? !mWriter.equals(that.mWriter) : that.mWriter != null) return false;
        if (mYear != null ? !mYear.equals(that.mYear) : that.mYear != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each field's hash in writeToParcel order, using 0 for null and multiplying the
        // running total by 31 before each addition, with int overflow wrapping silently. With only
        // mTitle set, to hash h, the result is h times 31 to the 22nd power, modulo 2^32.
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mAlbum != null ? mAlbum.hashCode() : 0);
        result = 31 * result + (mAlbumArtist != null ? mAlbumArtist.hashCode() : 0);
        result = 31 * result + (mArtist != null ? mArtist.hashCode() : 0);
        result = 31 * result + (mAuthor != null ? mAuthor.hashCode() : 0);
        result = 31 * result + (mBitrate != null ? mBitrate.hashCode() : 0);
        result = 31 * result + (mTrackNumber != null ? mTrackNumber.hashCode() : 0);
        result = 31 * result + (mCompilation != null ? mCompilation.hashCode() : 0);
        result = 31 * result + (mComposer != null ? mComposer.hashCode() : 0);
        result = 31 * result + (mDate != null ? mDate.hashCode() : 0);
        result = 31 * result + (mDiscNumber != null ? mDiscNumber.hashCode() : 0);
        result = 31 * result + (mDuration != null ? mDuration.hashCode() : 0);
        result = 31 * result + (mGenre != null ? mGenre.hashCode() : 0);
        result = 31 * result + (mHasAudio != null ? mHasAudio.hashCode() : 0);
        result = 31 * result + (mHasVideo != null ? mHasVideo.hashCode() : 0);
        result = 31 * result + (mLocation != null ? mLocation.hashCode() : 0);
        result = 31 * result + (mMimeType != null ? mMimeType.hashCode() : 0);
        result = 31 * result + (mNumTracks != null ? mNumTracks.hashCode() : 0);
        result = 31 * result + (mHeight != null ? mHeight.hashCode() : 0);
        result = 31 * result + (mRotation != null ? mRotation.hashCode() : 0);
        result = 31 * result + (mWidth != null ? mWidth.hashCode() : 0);
        result = 31 * result + (mWriter != null ? mWriter.hashCode() : 0);
        result = 31 * result + (mYear != null ? mYear.hashCode() : 0);
        // Every field compared in equals also feeds this hash, so equal instances always give
        // equal hash codes.
        return result;
    }
}
