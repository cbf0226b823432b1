/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import android.os.AsyncTask;

/** The device state the engine reports (0 unknown, 1 changed); nothing is ever sent. */
public class DeviceState {
    public int lastState;
    public int state;

    public int getState() {
        return state;
    }

    public class UpdateTask extends AsyncTask<Void, Void, Void> {
        public final AdMessage message;
        public final DeviceState deviceState;
        public final boolean fromActivity;

        public UpdateTask(AdMessage message, DeviceState deviceState, boolean fromActivity) {
            this.message = message;
            this.deviceState = deviceState;
            this.fromActivity = fromActivity;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }
}
