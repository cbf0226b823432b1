/*
 * Receives AdColony custom messages, reads event_type, replay and skip_type from their JSON, and
 * forwards the event name to the dispatcher unless a filter drops it.
 */
package app.adcolony.bridge;

import com.adcolony.sdk.AdColonyCustomMessage;
import com.adcolony.sdk.AdColonyCustomMessageListener;

import org.json.JSONObject;

import sdk.ads.core.internal.util.SdkCore;

public class CustomMessageHandler implements AdColonyCustomMessageListener {
    public final AdEventDispatcher dispatcher;

    public CustomMessageHandler(AdEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onAdColonyCustomMessage(final AdColonyCustomMessage customMessage) {
        final JSONObject parsed = SdkCore.parseJson(customMessage.getMessage());

        final String event = SdkCore.getString(parsed, "event_type");
        final boolean replay = SdkCore.getBoolean(parsed, "replay");
        final String skipType = SdkCore.getString(parsed, "skip_type");
        final boolean isDecSkip = skipType.equals("dec");

        // skip events with the "dec" skip type are not dispatched
        if (event.equals("skip") && isDecSkip) {
            return;
        }

        // A replayed message is dispatched only when its event is outside the five playback
        // progress names. For example, replay true with midpoint is dropped, while replay false
        // with midpoint is dispatched.
        if (!replay ||
                (!event.equals("start") &&
                        !event.equals("first_quartile") &&
                        !event.equals("midpoint") &&
                        !event.equals("third_quartile") &&
                        !event.equals("complete"))) {
            dispatcher.dispatchEvent(event);
        }
    }
}
