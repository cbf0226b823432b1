// Stand-in for the Twitter Kit sign-in SDK (twitter-core), which no registry serves. Only the
// members the app calls.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;
    public final retrofit2.Response response;

    public Result(T data, retrofit2.Response response) {
        this.data = data;
        this.response = response;
    }
}
