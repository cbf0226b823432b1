/*
 * Runs downloads on a shared thread pool and, as their listener, turns each finished Downloader's
 * result into a JSON reply to the message that requested it. A download the pool refuses is still
 * answered, through the same completion path with no headers.
 */
package app.adcolony.bridge;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.core.util.CoreUtils;
import app.io.paths.StringHelper;
import org.json.JSONObject;

public class DownloadManager2 implements Downloader.Listener {
    public BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * Four core threads, up to sixteen, and extras idle out after 60 seconds; a ThreadPoolExecutor
     * adds threads beyond the core count only when its queue refuses a task, which this unbounded
     * queue does not.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 16, 60L, TimeUnit.SECONDS, this.queue);

    @Override
    public void onDownloadComplete(Downloader downloader, AdMessage adMessage, Map<String, List<String>> map) {
        JSONObject jSONObject = new JSONObject();
        CoreUtils.putString(jSONObject, "url", downloader.url);
        CoreUtils.putBoolean(jSONObject, "success", downloader.success);
        CoreUtils.putInt(jSONObject, "status", downloader.status);
        CoreUtils.putString(jSONObject, "body", downloader.body);
        CoreUtils.putInt(jSONObject, "size", downloader.size);
        if (map != null) {
            JSONObject jSONObject2 = new JSONObject();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                // A list such as [gzip, br] prints as "[gzip, br]", so trimming one character from
                // each end gives "gzip, br"; an empty list yields an empty string.
                String valueList = entry.getValue().toString();
                // Strip the surrounding brackets of the list's string form
                String values = valueList.substring(1, valueList.length() - 1);
                // Entries with a null key are skipped, as a JSON object name cannot be null.
                if (entry.getKey() != null) {
                    CoreUtils.putString(jSONObject2, entry.getKey(), values);
                }
            }
            CoreUtils.putObject(jSONObject, "headers", jSONObject2);
        }
        adMessage.createReply(jSONObject).send();
    }

    public void enqueue(Downloader downloader) {
        try {
            this.executor.execute(downloader);
        } catch (RejectedExecutionException unused) {
            String str = StringHelper.newBuilder("RejectedExecutionException: ThreadPoolExecutor unable to execute download for url ").append(downloader.url).toString();
            Logger2.log(0, LogConfig.ERROR.level, str, LogConfig.ERROR.printToConsole);
            onDownloadComplete(downloader, downloader.message, null);
        }
    }
}
