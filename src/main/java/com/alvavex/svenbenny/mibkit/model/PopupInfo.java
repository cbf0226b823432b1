/*
 * Holds a popup's display options: type, transition, centering, close box, initial visibility,
 * radio group name and path. It can parse the type and transition from strings. Its values travel
 * through a Parcel, with readFromParcel mirroring the layout that writeToParcel produces, enums
 * included.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvavex.svenbenny.mibkit.utils.MIBUtils;

public class PopupInfo implements Parcelable
{
    /**
     * getPopupTypeFromString gives STANDARD for "0" and MODAL for "1".
     */
    public static enum PopupType
    {
        STANDARD, MODAL
    }

    /**
     * getPopupTransitionTypeFromString matches these by name, ignoring case.
     */
    public static enum PopupTransitionType
    {
        DEFAULT, NONE, ZOOM, FLIP
    }

    public PopupType mPopupType;

    public PopupTransitionType mPopupTransitionType;

    public boolean mCentered, mCloseBoxEnabled, mInitiallyVisible;

    public String mRadioGroup;

    public String mPath;

    /**
     * mPath is not set here, so it starts as null like the other references.
     */
    public PopupInfo()
    {
        super();
        mPopupType = null;
        mPopupTransitionType = null;
        mCentered = false;
        mCloseBoxEnabled = false;
        mInitiallyVisible = false;
        mRadioGroup = null;
    }

    public PopupInfo(Parcel in)
    {
        super();
        readFromParcel(in);
    }

    public static final Parcelable.Creator<PopupInfo> CREATOR = new Parcelable.Creator<PopupInfo>()
    {
        public PopupInfo createFromParcel(Parcel in)
        {
            return new PopupInfo(in);
        }

        public PopupInfo[] newArray(int size)
        {
            return new PopupInfo[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * @return the path
     */
    public String getPath()
    {
        return mPath;
    }

    /**
     * @return the popupTransitionType
     */
    public PopupTransitionType getPopupTransitionType()
    {
        return mPopupTransitionType;
    }

    /**
     * @return the popupType
     */
    public PopupType getPopupType()
    {
        return mPopupType;
    }

    /**
     * @return the radioGroup
     */
    public String getRadioGroup()
    {
        return mRadioGroup;
    }

    /**
     * @return the centered
     */
    public boolean isCentered()
    {
        return mCentered;
    }

    /**
     * @return the closeBoxEnabled
     */
    public boolean isCloseBoxEnabled()
    {
        return mCloseBoxEnabled;
    }

    /**
     * @return the initiallyVisible
     */
    public boolean isInitiallyVisible()
    {
        return mInitiallyVisible;
    }

    /**
     * @param centered
     *            the centered to set
     */
    public void setCentered(boolean centered)
    {
        mCentered = centered;
    }

    /**
     * @param closeBoxEnabled
     *            the closeBoxEnabled to set
     */
    public void setCloseBoxEnabled(boolean closeBoxEnabled)
    {
        mCloseBoxEnabled = closeBoxEnabled;
    }

    /**
     * @param initiallyVisible
     *            the initiallyVisible to set
     */
    public void setInitiallyVisible(boolean initiallyVisible)
    {
        mInitiallyVisible = initiallyVisible;
    }

    /**
     * @param mPath
     *            the path to set
     */
    public void setPath(String mPath)
    {
        this.mPath = mPath;
    }

    /**
     * @param popupTransitionType
     *            the popupTransitionType to set
     */
    public void setPopupTransitionType(PopupTransitionType popupTransitionType)
    {
        mPopupTransitionType = popupTransitionType;
    }

    /**
     * @param popupType
     *            the popupType to set
     */
    public void setPopupType(PopupType popupType)
    {
        mPopupType = popupType;
    }

    /**
     * @param radioGroup
     *            the radioGroup to set
     */
    public void setRadioGroup(String radioGroup)
    {
        mRadioGroup = radioGroup;
    }

    /**
     * The layout is two enums, three flag bytes, the radio group, then the path.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // readFromParcel expects each enum as a flag byte followed, when the byte is positive, by
        // the constant's name for valueOf. A field read back with a zero byte becomes null.
        MIBUtils.checkAndWriteEnum(mPopupType, dest);
        MIBUtils.checkAndWriteEnum(mPopupTransitionType, dest);

        dest.writeByte((byte)(mCentered ? 1 : 0));
        dest.writeByte((byte)(mCloseBoxEnabled ? 1 : 0));
        dest.writeByte((byte)(mInitiallyVisible ? 1 : 0));

        dest.writeString(mRadioGroup);
        dest.writeString(mPath);

    }

    private void readFromParcel(Parcel in)
    {
        // valueOf throws IllegalArgumentException if the parcelled name is not a constant of the
        // enum.
        mPopupType = in.readByte() > 0 ? PopupType.valueOf(in.readString()) : null;
        mPopupTransitionType = in.readByte() > 0 ? PopupTransitionType.valueOf(in.readString()) : null;

        mCentered = in.readByte() > 0;
        mCloseBoxEnabled = in.readByte() > 0;
        mInitiallyVisible = in.readByte() > 0;

        mRadioGroup = in.readString();
        mPath = in.readString();
    }

    /**
     * "0" gives STANDARD and "1" gives MODAL; null or any other string, such as "2", gives null.
     */
    public static PopupType getPopupTypeFromString(String s)
    {
        PopupType type = null;
        if(s != null)
        {
            if(s.equalsIgnoreCase("0"))
                type = PopupType.STANDARD;
            else if(s.equalsIgnoreCase("1"))
                type = PopupType.MODAL;
        }
        return type;
    }

    /**
     * Matching ignores case, so "Zoom" or "ZOOM" gives ZOOM; null or an unknown name gives null.
     */
    public static PopupTransitionType getPopupTransitionTypeFromString(String s)
    {
        PopupTransitionType transition = null;
        if(s != null)
        {
            if(s.equalsIgnoreCase("default"))
                transition = PopupTransitionType.DEFAULT;
            else if(s.equalsIgnoreCase("none"))
                transition = PopupTransitionType.NONE;
            else if(s.equalsIgnoreCase("zoom"))
                transition = PopupTransitionType.ZOOM;
            else if(s.equalsIgnoreCase("flip"))
                transition = PopupTransitionType.FLIP;

        }
        return transition;
    }
}
