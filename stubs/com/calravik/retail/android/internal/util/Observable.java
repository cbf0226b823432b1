// Stand-in for a missing part of the bundled location SDK (com.calravik): an optional value (the SDK uses Observable and Observable2 interchangeably).
package com.calravik.retail.android.internal.util;

public interface Observable<T> extends Observable2<T> {
}
