// Stand-in for the PkRSS library (com.pkmmte.pkrss, not served by the registry): one feed request
// (URL, parser, callback), run synchronously with get() or in the background with async().
package com.pkmmte.pkrss;

import android.os.Handler;
import android.os.Looper;

import com.pkmmte.pkrss.parser.Parser;

import java.util.List;

public class RequestCreator {

    private final PkRSS pkRSS;
    private final String url;
    private Parser parser;
    private Callback callback;

    RequestCreator(PkRSS pkRSS, String url) {
        this.pkRSS = pkRSS;
        this.url = url;
    }

    public RequestCreator parser(Parser parser) {
        this.parser = parser;
        return this;
    }

    public RequestCreator callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Downloads and parses the feed on the calling thread.
     */
    public List<Article> get() throws Exception {
        String body = pkRSS.downloader.execute(url);
        return (parser != null ? parser : pkRSS.parser).parse(body);
    }

    /**
     * Downloads and parses the feed in the background; the callback runs on the main thread.
     */
    public void async() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Callback cb = callback;
        if (cb != null) {
            cb.onPreload();
        }
        pkRSS.executor.execute(new Runnable() {
            @Override
            public void run() {
                List<Article> articles = null;
                try {
                    articles = get();
                } catch (Exception e) {
                    articles = null;
                }
                final List<Article> result = articles;
                if (cb == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            cb.onLoaded(result);
                        } else {
                            cb.onLoadFailed();
                        }
                    }
                });
            }
        });
    }
}
