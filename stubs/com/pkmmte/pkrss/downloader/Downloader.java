// Stand-in for the PkRSS library (com.pkmmte.pkrss, not served by the registry): fetches a feed's
// text from its URL.
package com.pkmmte.pkrss.downloader;

import java.io.IOException;

public abstract class Downloader {

    public abstract boolean clearCache();

    public abstract String execute(String url) throws IllegalArgumentException, IOException;
}
