/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads.internal.util;

/** Decodes an ad server's escaped payload; the stand-in receives none and passes text as is. */
public class StringDecoder {
    public String decode(String text) {
        return text;
    }
}
