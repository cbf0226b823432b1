// Stand-in for a missing part of the bundled location SDK (com.calravik): store of sent triggers (unused by the present code).
package com.calravik.retail.android.internal.location;

public interface r {
}
