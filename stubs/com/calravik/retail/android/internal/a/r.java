// Stand-in for a missing part of the bundled location SDK (com.calravik): pending-intent source of the engine.
package com.calravik.retail.android.internal.a;

public interface r extends com.calravik.retail.android.internal.platform.PendingIntentFactory {
}
