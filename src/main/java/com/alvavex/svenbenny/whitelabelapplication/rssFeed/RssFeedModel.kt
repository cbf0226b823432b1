/*
 * Holds the text fields of one feed entry. Each field is nullable because the parser creates a
 * model with the empty constructor and fills the fields one at a time.
 */
package com.alvavex.svenbenny.whitelabelapplication.rssFeed

/**
 * Model items for feed elements.
 */
class RssFeedModel() {
    var title: String? = null
    var link: String? = null
    var description: String? = null
    var feedImage: String? = null

    constructor(title: String, link: String, description: String, feedImage: String) : this() {
        this.title = title
        this.link = link
        this.description = description
        this.feedImage = feedImage
    }
}
