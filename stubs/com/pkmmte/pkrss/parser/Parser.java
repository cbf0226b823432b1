// Stand-in for the PkRSS library (com.pkmmte.pkrss, not served by the registry): base of the feed
// parsers; turns a downloaded feed into articles.
package com.pkmmte.pkrss.parser;

import com.pkmmte.pkrss.Article;

import java.util.List;

public abstract class Parser {

    public abstract List<Article> parse(String rssStream);
}
