// Stand-in for a missing part of the bundled location SDK (com.calravik): resource provider of the engine.
package com.calravik.retail.android.internal.a.f;

public interface b_2 {
}
