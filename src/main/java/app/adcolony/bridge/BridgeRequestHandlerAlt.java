/*
 * Turns every incoming message into a Downloader bound to the injected DownloadManager2 and
 * enqueues it there.
 */
package app.adcolony.bridge;

public class BridgeRequestHandlerAlt implements MessageHandler {

    public final DownloadManager2 dispatcher;

    public BridgeRequestHandlerAlt(DownloadManager2 dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void handle(AdMessage message) {
        dispatcher.enqueue(new Downloader(message, dispatcher));
    }

}
