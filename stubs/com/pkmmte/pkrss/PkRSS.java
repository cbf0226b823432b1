// Stand-in for the PkRSS library (com.pkmmte.pkrss, not served by the registry): a small working
// replacement. Feeds are fetched by a Downloader and parsed by a Parser on a background thread;
// the Callback gets the articles on the main thread.
package com.pkmmte.pkrss;

import android.content.Context;

import com.pkmmte.pkrss.downloader.DefaultDownloader;
import com.pkmmte.pkrss.downloader.Downloader;
import com.pkmmte.pkrss.parser.Parser;
import com.pkmmte.pkrss.parser.Rss2Parser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PkRSS {

    private static PkRSS singleton;

    final Context context;
    final Downloader downloader;
    final Parser parser;
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    PkRSS(Context context, Downloader downloader, Parser parser) {
        this.context = context;
        this.downloader = downloader;
        this.parser = parser;
    }

    public static synchronized PkRSS with(Context context) {
        if (singleton == null) {
            singleton = new Builder(context).build();
        }
        return singleton;
    }

    public static synchronized void setSingleton(PkRSS pkRSS) {
        singleton = pkRSS;
    }

    public RequestCreator load(String url) {
        return new RequestCreator(this, url);
    }

    public static class Builder {
        private final Context context;
        private Downloader downloader;
        private Parser parser;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder downloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder parser(Parser parser) {
            this.parser = parser;
            return this;
        }

        public PkRSS build() {
            return new PkRSS(context,
                    downloader != null ? downloader : new DefaultDownloader(),
                    parser != null ? parser : new Rss2Parser());
        }
    }
}
