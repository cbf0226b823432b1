/*
 * Stand-in for the Integral Ad Science AVID measurement library bundled with AdColony
 * (com.integralads.avid), which no registry serves. Only the member the ad bridge calls; it
 * measures nothing.
 */
package com.integralads.avid.library.adcolony.session;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAvidAdSession {
    private final List<View> mFriendlyObstructions = new ArrayList<View>();

    /** A view over the ad that belongs to the ad itself, so it does not count as hiding it. */
    public void registerFriendlyObstruction(View view) {
        mFriendlyObstructions.add(view);
    }
}
