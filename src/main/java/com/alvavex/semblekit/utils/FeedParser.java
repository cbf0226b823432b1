/*
 * Walks the feed once with a pull parser. It opens an Article at each item or entry start tag and
 * adds it at the matching end tag. Inside an article, readText reads every start tag, consuming
 * the element through its end tag, and the value is stored under the raw tag name. Parse errors
 * are logged, and the articles finished before the error are still returned.
 */
package com.alvavex.semblekit.utils;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.parser.Parser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses an RSS (or Atom) feed for a feed block: every element of an item becomes an extra of its
 * article, keyed by the element name as written (e.g. "title", "pubDate", "media:content"), which
 * is how the block's elements name them. An element without text gives its "url" (or "href")
 * attribute instead, so images in enclosures and media elements can be shown.
 */
public class FeedParser extends Parser {
    public static final String TAG = "FeedParser";

    @Override
    public List<Article> parse(String source) {
        // Null or empty input returns an immutable empty list.
        if (TextUtils.isEmpty(source)) {
            return Collections.emptyList();
        }
        ArrayList<Article> articles = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName keeps the prefix, so media:content stays one
            // key.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(source));
            Article article = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (isItem(name)) {
                        // A new item start replaces any article still open. Tags before the first
                        // item, such as the channel title, are skipped because no article is open.
                        article = new Article();
                    } else if (article != null) {
                        String url = parser.getAttributeValue(null, "url");
                        if (url == null) {
                            url = parser.getAttributeValue(null, "href");
                        }
                        // readText leaves the parser on this element's end tag, so nested elements
                        // are consumed here and never become extras of their own. Example: a
                        // media:group holding media:content url=x has no text and no url attribute
                        // of its own, so nothing is stored.
                        String text = readText(parser);
                        // A self-closing enclosure with url=x yields empty text, so x is stored.
                        String value = !TextUtils.isEmpty(text) ? text : url;
                        // The first element of a name wins (an item may carry several links).
                        if (value != null && article.getExtraString(name) == null) {
                            article.putExtra(name, value);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && article != null && isItem(parser.getName())) {
                    // An article is added only at its end tag. One still open when parsing fails
                    // or the document ends is dropped.
                    articles.add(article);
                    article = null;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Unable to parse: " + e, e);
        }
        return articles;
    }

    private static boolean isItem(String name) {
        return "item".equalsIgnoreCase(name) || "entry".equalsIgnoreCase(name);
    }

    /**
     * Text of the current element without its nested elements; ends on the element's end tag.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        // Depth starts at 1 because the parser already sits on the element's start tag. Each
        // nested start adds one and each end removes one.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // Stops the loop at the end of a truncated document.
                break;
            } else if (depth == 1 && (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT)) {
                // Only text at depth 1 is kept, so the text of nested elements is ignored.
                text.append(parser.getText());
            }
        }
        // Trimming turns whitespace-only content into an empty string, so the url or href fallback
        // in parse applies.
        return text.toString().trim();
    }
}
