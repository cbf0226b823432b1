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
        val customTime = Banner()

        `in`.beginObject()
        while (`in`.hasNext()) {
            when (`in`.nextName()) {
                "link" -> try {
                    customTime.link = `in`.nextString()
                } catch (e: IllegalStateException) {
                    customTime.link = null
                    `in`.skipValue()
                }
                "image" -> try {
                    customTime.image = `in`.nextString()
                } catch (e: IllegalStateException) {
                    customTime.image = null
                    `in`.skipValue()
                }
                else -> `in`.skipValue()
            }
        }
        `in`.endObject()

        return customTime
    }

    /**
     * Null fields are written as JSON null or omitted, depending on the writer's serializeNulls
     * setting.
     */
    override fun write(out: JsonWriter, banner: Banner) {
        out.beginObject()
        out.name("image").value(banner.image)
        out.name("link").value(banner.link)
        out.endObject()
    }
}
