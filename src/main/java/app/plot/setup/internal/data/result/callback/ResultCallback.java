/*
 * Callback with a single method that is handed one Response.Result.
 */
package app.plot.setup.internal.data.result.callback;

import com.calravik.retail.android.internal.core.fetch.response.Response;

public interface ResultCallback {

    void deliver(Response.Result result);
}
