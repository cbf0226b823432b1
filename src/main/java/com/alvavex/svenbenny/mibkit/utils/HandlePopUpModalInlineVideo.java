/*
 * Holds one View reference in a lazily created shared instance; addView replaces whatever was
 * stored, and getView returns null until addView runs.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.view.View;

public class HandlePopUpModalInlineVideo  {
	public View popUpModalView = null;
	public static HandlePopUpModalInlineVideo mInstance = null;
	
	public static HandlePopUpModalInlineVideo getInstance() {
        if (mInstance == null) {
        	mInstance = new HandlePopUpModalInlineVideo();
        }
        return mInstance;
    }
	
	public void addView(View view) {
		popUpModalView = view;
	}

	public View getView() {
		return popUpModalView;
	}
}
