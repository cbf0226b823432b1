// Stand-in for a missing part of the bundled location SDK (com.calravik): resolves the app resources named in the SDK settings.
package com.calravik.retail.android.internal.platform.resources;

import android.content.Context;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static int resolveDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int resolveColor(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }
}
