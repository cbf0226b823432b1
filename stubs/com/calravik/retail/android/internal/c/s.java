// Stand-in for a missing part of the bundled location SDK (com.calravik): permission checker of the engine (unused by the present code).
package com.calravik.retail.android.internal.c;

public class s {
}
