// Stand-in for the PkRSS library (com.pkmmte.pkrss, not served by the registry): the callback of
// an asynchronous feed request, called on the main thread.
package com.pkmmte.pkrss;

import java.util.List;

public interface Callback {

    void onPreload();

    void onLoaded(List<Article> newArticles);

    void onLoadFailed();
}
