// Stand-in for the PkRSS library (com.pkmmte.pkrss, not served by the registry): the default
// feed downloader, a plain HttpURLConnection GET.
package com.pkmmte.pkrss.downloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DefaultDownloader extends Downloader {

    @Override
    public boolean clearCache() {
        // Reports success but clears nothing, as this stub keeps no cache, unlike PkRSS's
        // downloader, which clears its response cache.
        return true;
    }

    @Override
    public String execute(String url) throws IllegalArgumentException, IOException {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("No URL");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
