/*
 * Holds one playlist entry, made of a media Uri, its parsed MediaMetaData and a loop flag, and
 * lets it be compared, hashed and passed through a Parcel.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistItem implements Parcelable {

  /**
   * Media URI, local or remote
   */
  public Uri            mUri      = null;
  /**
   * MediaMetaData parsed from the audio file
   */
  public MediaMetaData  mMetaData = null;
  /**
   * True, if this track is supposed to be looped
   */
  public boolean        mLoop     = false;

  public PlaylistItem () {}
  
  /**
   * Two items are equal only when the loop flag, metadata and Uri all match, with null matching
   * only null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PlaylistItem that = (PlaylistItem) o;

    if (mLoop != that.mLoop) return false;
    if (mMetaData != null ? !mMetaData.equals(that.mMetaData) : that.mMetaData != null)
      return false;
    if (mUri != null ? !mUri.equals(that.mUri) : that.mUri != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Example: a null Uri, looping on and null metadata gives 0, then 31*0+1 = 1, then 31*1+0 =
    // 31.
    int result = mUri != null ? mUri.hashCode() : 0;
    result = 31 * result + (mLoop ? 1 : 0);
    result = 31 * result + (mMetaData != null ? mMetaData.hashCode() : 0);
    return result;
  }

  /**
   * Parcel Methods
   */
  
  public PlaylistItem (Parcel in) {
    readFromParcel(in);
  }
  
  /**
   * Must read in the same order writeToParcel writes: Uri, then loop byte, then metadata.
   */
  private void readFromParcel (Parcel in){
    mUri = (Uri) in.readValue(Uri.class.getClassLoader());
    // The flag is written as 1 or 0, so any positive byte reads as looping.
    mLoop = in.readByte() > 0;
    mMetaData = in.readParcelable(MediaMetaData.class.getClassLoader());
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(mUri);
    dest.writeByte((byte)(mLoop ? 1 : 0));
    dest.writeParcelable(mMetaData, flags);
  }

  public static final Parcelable.Creator<PlaylistItem> CREATOR = new Parcelable.Creator<PlaylistItem>() {
    @Override
    public PlaylistItem createFromParcel(Parcel in) {
      return new PlaylistItem(in);
    }

    @Override
    public PlaylistItem[] newArray(int size) {
      return new PlaylistItem[size];
    }
  };
}
