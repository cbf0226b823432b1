// Stand-in for a missing part of the bundled location SDK (com.calravik): a server answer that could not be parsed.
package com.calravik.retail.android.internal.core.http.json;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
