/*
 * Handles each incoming message by wrapping it in a Downloader and enqueuing that on the shared
 * DownloadManager2.
 */
package app.adcolony.bridge;

public class BridgeRequestHandler implements MessageHandler {

    public final DownloadManager2 dispatcher;

    public BridgeRequestHandler(DownloadManager2 dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void handle(AdMessage message) {
        dispatcher.enqueue(new Downloader(message, dispatcher));
    }

}
