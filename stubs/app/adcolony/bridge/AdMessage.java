/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import org.json.JSONObject;

/**
 * One message between the ad engine and the bridge: a type and a JSON body (reached as json,
 * data, params or payload). Replies go back to the engine; with no engine they go nowhere.
 */
public class AdMessage {
    public String type;
    public JSONObject json;
    public JSONObject data;
    public JSONObject params;
    public JSONObject payload;
    public AdMessage replyTo;

    public AdMessage(String type, JSONObject body) {
        this.type = type;
        setBody(body != null ? body : new JSONObject());
    }

    private void setBody(JSONObject body) {
        json = body;
        data = body;
        params = body;
        payload = body;
    }

    public AdMessage reply(JSONObject body) {
        AdMessage reply = new AdMessage("reply", body);
        reply.replyTo = this;
        return reply;
    }

    public AdMessage createReply(JSONObject body) {
        return reply(body);
    }

    public AdMessage withPayload(JSONObject body) {
        return reply(body);
    }

    /** Sends the message to the ad engine; there is none, so nothing receives it. */
    public boolean send() {
        return false;
    }
}
