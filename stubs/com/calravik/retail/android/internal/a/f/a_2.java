// Stand-in for a missing part of the bundled location SDK (com.calravik): resource monitor of the engine.
package com.calravik.retail.android.internal.a.f;

public interface a_2 {
}
