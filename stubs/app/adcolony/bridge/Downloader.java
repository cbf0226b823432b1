/*
 * Stand-in for the AdColony SDK runtime behind the bundled ad bridge (app.adcolony.bridge), which
 * no registry serves. Only the members the bridge calls. No ad engine runs behind it: no message
 * arrives and no ad is served.
 */
package app.adcolony.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** Fetches the "url" of a message and tells its listener the status, body and headers. */
public class Downloader implements Runnable {

    public interface Listener {
        void onDownloadComplete(Downloader downloader, AdMessage message, Map<String, List<String>> headers);
    }

    public final AdMessage message;
    public final Listener listener;
    public final String url;
    public boolean success;
    public int status;
    public String body = "";
    public int size;

    public Downloader(AdMessage message, Listener listener) {
        this.message = message;
        this.listener = listener;
        this.url = message.data.optString("url");
    }

    @Override
    public void run() {
        Map<String, List<String>> headers = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            status = connection.getResponseCode();
            headers = connection.getHeaderFields();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
            }
            size = out.size();
            body = out.toString("UTF-8");
            success = status >= 200 && status < 300;
        } catch (IOException | RuntimeException e) {
            success = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        listener.onDownloadComplete(this, message, headers);
    }
}
