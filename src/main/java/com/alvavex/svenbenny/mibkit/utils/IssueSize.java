/*
 * Carries an issue height and width that can be sent in a Parcel. writeToParcel and readFromParcel
 * must keep the same order, height first and then width, or the two values swap on the way back.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class IssueSize  implements Parcelable{

	public int mIssueHeight = 0;
    public int mIssueWidth = 0;
    
    @Override
	public int describeContents() {
		return 0;
	}
    
    @Override
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(mIssueHeight);
		dest.writeInt(mIssueWidth);
	}
    
    /**
     * Android uses this static creator to rebuild single instances and arrays when unparceling.
     */
    public static final Creator<IssueSize> CREATOR = new Creator<IssueSize>() {
		
		@Override
		public IssueSize[] newArray(int size) {
			
			return new IssueSize[size];
		}
		
		@Override
		public IssueSize createFromParcel(Parcel source) {
			
			return new IssueSize(source);
		}
	};
	
	private void readFromParcel(Parcel in) {
		mIssueHeight = in.readInt();
		mIssueWidth = in.readInt();
	}

	public IssueSize(Parcel in) {
		readFromParcel(in);
	}

	public IssueSize(int issueMaxHeight, int issueMaxWidth) {
		mIssueHeight = issueMaxHeight;
		mIssueWidth = issueMaxWidth;
	}
}
