// Stand-in for the Google Play licensing library (play-licensing). Only the constructor the app
// calls; values pass through unchanged (nothing is stored by the stand-in policy).
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }

    @Override
    public String obfuscate(String original, String key) {
        return original;
    }

    @Override
    public String unobfuscate(String obfuscated, String key) {
        return obfuscated;
    }
}
