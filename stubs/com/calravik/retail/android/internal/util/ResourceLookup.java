// Stand-in for a missing part of the bundled location SDK (com.calravik): resolves the SDK's internal names (intent actions and extra keys such as
// "plot.internal.init_service") to app-unique strings by prefixing the package name.
package com.calravik.retail.android.internal.util;

import android.content.Context;

public final class ResourceLookup {
    private ResourceLookup() {
    }

    public static String lookup(Context context, String name) {
        return context.getPackageName() + "." + name;
    }

    public static String resolve(Context context, String name) {
        return lookup(context, name);
    }
}
