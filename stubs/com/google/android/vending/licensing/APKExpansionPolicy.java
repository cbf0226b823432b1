// Stand-in for the Google Play licensing library (play-licensing). The licence server never
// answers here, so the policy never allows access and knows no expansion files.
package com.google.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy implements Policy {
    public APKExpansionPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public boolean allowAccess() {
        return false;
    }

    public String getExpansionFileName(int index) {
        return null;
    }

    public long getExpansionFileSize(int index) {
        return -1L;
    }
}
