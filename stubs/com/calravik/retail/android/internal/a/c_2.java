// Stand-in for a missing part of the bundled location SDK (com.calravik): notification store of the engine.
package com.calravik.retail.android.internal.a;

public interface c_2 {
}
