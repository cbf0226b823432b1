// Stand-in for a missing part of the bundled location SDK (com.calravik): the result of a fetch.
package com.calravik.retail.android.internal.core.fetch.response;

public class Response {
    public static class Result {
        public final boolean success;
        public final String body;

        public Result(boolean success, String body) {
            this.success = success;
            this.body = body;
        }
    }
}
