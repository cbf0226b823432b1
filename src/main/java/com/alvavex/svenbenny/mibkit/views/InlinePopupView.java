/*
 * Keeps a FrameLayout's visibility across instance-state save and restore, so the popup comes back
 * shown or hidden as it was. onSaveInstanceState wraps the superclass state in a SavedState along
 * with the current visibility. onRestoreInstanceState unwraps it, hands the inner state back to
 * FrameLayout, then reapplies the visibility. As with any View, the framework saves this state
 * only when the view has an id.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class InlinePopupView extends FrameLayout {

    public InlinePopupView(Context context) {
        super(context, null, 0);
    }

    public InlinePopupView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public InlinePopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State from other sources is passed through unchanged.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.visibility = getVisibility();
        return savedState;
    }

    public static class SavedState extends View.BaseSavedState {
        public int visibility;

        /**
         * Reads in the same order writeToParcel writes: superclass state first, then visibility.
         */
        public SavedState(Parcel source) {
            super(source);
            visibility = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public String toString() {
            return new StringBuilder("InlinePopupView.SavedState{")
                    .append(Integer.toHexString(System.identityHashCode(this)))
                    .append("visibility: ")
                    .append(visibility)
                    .append("}").toString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this creator so the framework can rebuild a SavedState from a parcel
         * on restore.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
