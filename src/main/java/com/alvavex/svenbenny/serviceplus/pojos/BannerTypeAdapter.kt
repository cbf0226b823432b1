/*
 * Reads and writes Banner JSON objects by hand, keeping only the link and image strings and
 * tolerating values of other types.
 */
package com.alvavex.svenbenny.serviceplus.pojos

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

@Deprecated("Use {@link com.alvavex.fulfillmentkit.util.BannerTypeAdapter} instead.")
class BannerTypeAdapter : TypeAdapter<Banner>() {

    /**
     * Keys other than link or image are skipped.
     */
    override fun read(`in`: JsonReader): Banner {
        val banner = Banner()

        `in`.beginObject()
        while (`in`.hasNext()) {
            when (`in`.nextName()) {
                "link" -> try {
                    banner.link = `in`.nextString()
                } catch (e: IllegalStateException) {
                    banner.link = null
                    `in`.skipValue()
                }
                "image" -> try {
                    banner.image = `in`.nextString()
                } catch (e: IllegalStateException) {
                    banner.image = null
                    `in`.skipValue()
                }
                else -> `in`.skipValue()
            }
        }
        // A duplicate key overwrites the earlier value, because each field is simply reassigned.
        `in`.endObject()

        return banner
    }

    override fun write(out: JsonWriter, banner: Banner) {
        out.beginObject()
        out.name("image").value(banner.image)
        out.name("link").value(banner.link)
        out.endObject()
    }
}
