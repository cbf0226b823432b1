// Stand-in for a missing part of the bundled location SDK (com.calravik): the settings of the push (GCM) part.
package com.calravik.retail.android.internal.core;

import com.calravik.retail.android.internal.util.Observable2;

public interface Preferences {
    Observable2<String> getTopic();

    Observable2<String> getToken();

    void setToken(String token);
}
