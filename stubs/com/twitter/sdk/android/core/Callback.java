// Stand-in for the Twitter Kit sign-in SDK (twitter-core), which no registry serves. Only the
// members the app calls.
// A retrofit callback that hands the body on as a Result, or the failure as a TwitterException.
package com.twitter.sdk.android.core;

import retrofit2.Call;
import retrofit2.Response;

public abstract class Callback<T> implements retrofit2.Callback<T> {

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            success(new Result<T>(response.body(), response));
        } else {
            // Twitter Kit raises a TwitterApiException built from the response here; this stub
            // gives a TwitterException naming only the code.
            failure(new TwitterException("HTTP " + response.code()));
        }
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        failure(new TwitterException("Request Failure", t));
    }

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
