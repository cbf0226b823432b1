// Stand-in for a missing part of the bundled location SDK (com.calravik): connectivity checker of the engine.
package com.calravik.retail.android.internal.a;

public interface s {
}
