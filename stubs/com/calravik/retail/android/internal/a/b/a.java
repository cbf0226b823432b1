// Stand-in for a missing part of the bundled location SDK (com.calravik): file log writer of the engine (plain stand-in: keeps the log folder and extension).
package com.calravik.retail.android.internal.a.b;

import android.content.Context;
import com.calravik.retail.android.internal.a.d_2;
import com.calravik.retail.android.internal.a.k_2;
import com.calravik.retail.android.internal.a.s;
import com.calravik.retail.android.internal.a.u;

public class a implements u {
    public final d_2 clock;
    public final s connectivity;
    public final k_2 locationSource;
    public final Context context;
    public final String directory;
    public final String extension;

    public a(d_2 clock, s connectivity, k_2 locationSource, Context context, String directory, String extension) {
        this.clock = clock;
        this.connectivity = connectivity;
        this.locationSource = locationSource;
        this.context = context;
        this.directory = directory;
        this.extension = extension;
    }
}
