// Stand-in for a missing part of the bundled location SDK (com.calravik): log sink writing to android.util.Log.
package com.calravik.retail.android.internal.a.f;

import android.util.Log;
import com.calravik.retail.android.internal.a.m;

public class i_2 implements m {
    @Override
    public void log(String tag, String message) {
        Log.i(tag, message);
    }
}
