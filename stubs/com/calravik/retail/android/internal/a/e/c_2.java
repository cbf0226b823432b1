// Stand-in for a missing part of the bundled location SDK (com.calravik): the engine database.
package com.calravik.retail.android.internal.a.e;

import android.content.Context;
import com.calravik.retail.android.internal.storage.DatabaseHelper;

public class c_2 extends DatabaseHelper {
    public c_2(Context context, String name) {
        super(context, name);
    }
}
