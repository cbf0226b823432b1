/*
 * Plain mutable holder. Senders set the description or the screen tag and fill the parameter map,
 * and receivers read them; toString prints all three for logs.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event handed to every registered analytics handler. Either a described event with
 * its parameters, or a screen view (mScreenTag). Fields are public and filled in by the sender.
 */
public class AnalyticsEvent {

    public String mEventDescription;
    /**
     * Starts empty rather than null, so senders can put parameters straight in.
     */
    public Map<String, String> mParameters = new HashMap<String, String>();
    public String mScreenTag;

    @Override
    public String toString() {
        return "AnalyticsEvent{" +
                "mEventDescription='" + mEventDescription + '\'' +
                ", mParameters=" + mParameters +
                ", mScreenTag='" + mScreenTag + '\'' +
                '}';
    }
}
