/*
 * Contract for objects that react to a single incoming ad message.
 */
package app.adcolony.bridge;

public interface MessageHandler {
    void handle(AdMessage adMessage);
}
