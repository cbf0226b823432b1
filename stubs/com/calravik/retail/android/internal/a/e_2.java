// Stand-in for a missing part of the bundled location SDK (com.calravik): fans log lines out to several sinks.
package com.calravik.retail.android.internal.a;

import java.util.List;

public class e_2 implements m {
    public final List<m> sinks;

    public e_2(List<m> sinks) {
        this.sinks = sinks;
    }

    @Override
    public void log(String tag, String message) {
        for (m sink : sinks) {
            sink.log(tag, message);
        }
    }
}
