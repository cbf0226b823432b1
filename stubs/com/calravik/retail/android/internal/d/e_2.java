// Stand-in for a missing part of the bundled location SDK (com.calravik): descriptor naming the kind of item an engine store holds.
package com.calravik.retail.android.internal.d;

public class e_2 {
    public final String kind;

    public e_2(String kind) {
        this.kind = kind;
    }
}
