// Stand-in for the PkRSS library (com.pkmmte.pkrss, not served by the registry): a small working
// RSS 2.0 / Atom parser on android.util.Xml's XmlPullParser. Each <item> (or <entry>) becomes an
// Article with title, link, description, author, date and image, and every child element is also
// kept as a string extra under its element name.
package com.pkmmte.pkrss.parser;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.pkmmte.pkrss.Article;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Rss2Parser extends Parser {

    @Override
    public List<Article> parse(String rssStream) {
        if (TextUtils.isEmpty(rssStream)) {
            return Collections.emptyList();
        }
        List<Article> articles = new ArrayList<>();
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(new StringReader(rssStream));
            Article article = null;
            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = xpp.getName();
                    // Atom entry elements are read here too, which PkRSS leaves to its separate
                    // Atom parser.
                    if ("item".equalsIgnoreCase(name) || "entry".equalsIgnoreCase(name)) {
                        article = new Article();
                    } else if (article != null) {
                        readElement(xpp, name, article);
                    }
                } else if (event == XmlPullParser.END_TAG && article != null) {
                    String name = xpp.getName();
                    if ("item".equalsIgnoreCase(name) || "entry".equalsIgnoreCase(name)) {
                        articles.add(article);
                        article = null;
                    }
                }
                event = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            return articles;
        }
        return articles;
    }

    private static void readElement(XmlPullParser xpp, String name, Article article)
            throws XmlPullParserException, IOException {
        String url = xpp.getAttributeValue(null, "url");
        String href = xpp.getAttributeValue(null, "href");
        String text = readText(xpp);
        String value = !TextUtils.isEmpty(text) ? text : (url != null ? url : href);
        if (value == null) {
            return;
        }
        if (article.getExtraString(name) == null) {
            article.putExtra(name, value);
        }
        switch (name.toLowerCase(Locale.US)) {
            case "title":
                article.setTitle(value);
                break;
            case "link":
            case "guid":
                if (article.getSource() == null) {
                    article.setSource(Uri.parse(value));
                }
                break;
            case "description":
            case "summary":
                article.setDescription(value);
                break;
            case "content:encoded":
            case "content":
                article.setContent(value);
                break;
            case "author":
            case "dc:creator":
                article.setAuthor(value);
                break;
            case "pubdate":
            case "published":
            case "updated":
                article.setDate(parseDate(value));
                break;
            case "enclosure":
            case "media:content":
            case "media:thumbnail":
            case "image":
                if (article.getImage() == null) {
                    article.setImage(Uri.parse(value));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the text of the current element, skipping nested elements; leaves the parser on the
     * element's end tag.
     */
    static String readText(XmlPullParser xpp) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = xpp.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if ((event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) && depth == 1) {
                sb.append(xpp.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return sb.toString().trim();
    }

    private static long parseDate(String value) {
        String[] patterns = {"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value).getTime();
            } catch (ParseException | IllegalArgumentException ignored) {
            }
        }
        return 0;
    }
}
