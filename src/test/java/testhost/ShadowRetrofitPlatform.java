/*
 * Makes Retrofit deliver the callbacks of enqueued calls through the main looper.
 */
package testhost;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host part a JVM leaves out: on Android, Retrofit hands the results of enqueued calls to the
 * main thread (its Android platform's callback executor); on a plain JVM it calls back on OkHttp's
 * thread. Used with instrumentedPackages "retrofit2".
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Each callback is posted, so it runs only when a test idles the main looper; post's
        // boolean result is dropped.
        return handler::post;
    }
}
