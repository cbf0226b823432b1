// Stand-in for a missing part of the bundled location SDK (com.calravik): session source of the engine: one random session id per process.
package com.calravik.retail.android.internal.a.f;

import java.util.UUID;
import com.calravik.retail.android.internal.a.y;

public class o implements y {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String getId() {
        return id;
    }
}
