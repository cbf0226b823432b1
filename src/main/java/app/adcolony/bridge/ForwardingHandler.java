/*
 * Hands every message it receives, with no matching of its own, to the ad session's
 * processMessage.
 */
package app.adcolony.bridge;

public class ForwardingHandler implements MessageHandler {
    public final AdSession sessionManager;

    public ForwardingHandler(AdSession sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void handle(AdMessage message) {
        sessionManager.processMessage(message);
    }
}
