/*
 * Downloads an RSS document from a URL and turns each item element into an RssFeedModel. parse
 * streams the response through a pull parser and keeps one current model. That model collects the
 * title, link, description and image URL until the item's end tag adds it to the list. Parsing
 * stops at the end of the channel or the document. Any failure is printed, and the items collected
 * so far are returned, so callers get a possibly partial or empty list instead of an exception.
 */
package com.alvavex.svenbenny.whitelabelapplication.rssFeed

import android.util.Xml
import java.io.IOException
import java.io.InputStream
import java.net.URL
import org.xmlpull.v1.XmlPullParser

class RssFeedProvider {

    /**
     * This method handles the downloading of the rss feed and parses all necessary data.
     *
     * @param rssFeed The url of the rss feed
     * @return The list of parsed feed items
     */
    fun parse(rssFeed: String): MutableList<RssFeedModel> {
        val entries = ArrayList<RssFeedModel>()
        val parser = Xml.newPullParser()
        var inputStream: InputStream? = null
        try {
            // With namespaces off, a prefixed tag arrives with its literal name, so it can match
            // MEDIA_CONTENT.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            val url = URL(rssFeed)
            val urlConnection = url.openConnection()
            inputStream = urlConnection.getInputStream()
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(inputStream, null)
            var eventType = parser.eventType
            var currentModel: RssFeedModel? = null
            var done = false

            while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                val name: String?
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        name = parser.name
                        if (name != null) {
                            // Tags before the first item, such as the channel's own title, are
                            // ignored because currentModel is still null.
                            if (name.equals(ITEM, ignoreCase = true)) {
                                currentModel = RssFeedModel()
                            } else if (currentModel != null) {
                                if (name.equals(LINK, ignoreCase = true)) {
                                    // nextText leaves the parser on this element's end tag, which
                                    // the next() call at the loop's end then steps past.
                                    currentModel.link = parser.nextText()
                                } else if (name.equals(DESCRIPTION, ignoreCase = true)) {
                                    // The trim removes spaces and every character at or below a
                                    // space, including newlines and tabs.
                                    currentModel.description = parser.nextText().trim { it <= ' ' }
                                } else if (name.equals(TITLE, ignoreCase = true)) {
                                    currentModel.title = parser.nextText().trim { it <= ' ' }
                                } else if (name.equals(ENCLOSURE, ignoreCase = true) || name.equals(IMAGE, ignoreCase = true) || name.equals(MEDIA_CONTENT, ignoreCase = true)) {
                                    // A later image tag overwrites an earlier one. A missing url
                                    // attribute stores null, which the adapter treats as having no
                                    // image.
                                    currentModel.feedImage = parser.getAttributeValue(null, "url")
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        name = parser.name!!
                        // An item is added only at its end tag, so an item cut off by an error is
                        // not returned.
                        if (name.equals(ITEM, ignoreCase = true) && currentModel != null) {
                            entries.add(currentModel)
                        } else if (name.equals(CHANNEL, ignoreCase = true)) {
                            done = true
                        }
                    }
                }
                eventType = parser.next()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing in finally releases the connection's stream whether parsing finished or
            // threw.
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        return entries
    }

    /**
     * These are tag names that parse compares without regard to case.
     */
    companion object {

        @JvmField
        val ENCLOSURE = "enclosure"
        @JvmField
        val PUB_DATE = "pubDate"
        @JvmField
        val ITEM = "item"
        @JvmField
        val MEDIA_CONTENT = "media:content"
        @JvmField
        val IMAGE = "image"
        @JvmField
        val CHANNEL = "channel"
        @JvmField
        val DESCRIPTION = "description"
        @JvmField
        val LINK = "link"
        @JvmField
        val TITLE = "title"
    }
}
