// Stand-in for a missing part of the bundled location SDK (com.calravik): log writer of the engine.
package com.calravik.retail.android.internal.a;

public interface u {
}
