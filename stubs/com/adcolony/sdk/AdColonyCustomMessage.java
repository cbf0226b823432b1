/*
 * Stand-in for the AdColony SDK (com.adcolony.sdk), which no registry serves. Only the members the
 * app and the bundled ad bridge call. It serves no ads: every interstitial request is answered
 * with onRequestNotFilled.
 */
package com.adcolony.sdk;

public class AdColonyCustomMessage {
    private final String mType;
    private final String mMessage;

    public AdColonyCustomMessage(String type, String message) {
        mType = type;
        mMessage = message;
    }

    public String getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }
}
