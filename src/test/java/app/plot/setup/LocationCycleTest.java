package app.plot.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravik.retail.android.internal.location.LocationService;
import com.calravik.retail.android.internal.location.SyncStatus;
import com.calravik.retail.android.internal.util.Scheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationCycleTest {

    @Test
    public void oneLocationCycleRunsOnTheStandInsAndCompletes() throws Exception {
        ServiceContainer container = new ServiceContainer(RuntimeEnvironment.getApplication(), true, (byte) 0);
        final CountDownLatch done = new CountDownLatch(1);

        LocationService core = (LocationService) container.getCore();
        core.requestLocationFor(new Scheduler() {
            @Override
            public void run() {
                done.countDown();
            }
        }, true);

        for (int i = 0; i < 150 && done.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            done.await(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("the cycle's scheduler completes", done.getCount() == 0);
        // No fix is available on the stand-in provider, so the cycle records the failure.
        assertEquals(SyncStatus.LOCATION_UPDATE_FAILED, container.clockSource.getStatus());
    }
}
