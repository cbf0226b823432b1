/*
 * Converts a Banner to and from a JSON object with Gson's streaming reader and writer. Reading
 * fills a new Banner from "image" and "link" and skips any other key; writing emits both fields.
 */
package com.alvavex.fulfillmentkit.util

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.alvavex.fulfillmentkit.model.Banner

class BannerTypeAdapter : TypeAdapter<Banner>() {
  override fun read(`in`: JsonReader): Banner {
    val ret = Banner()
    `in`.beginObject()
    while (`in`.hasNext()) {
      when (`in`.nextName()) {
        "image" -> {
          try {
            ret.image = `in`.nextString()
          } catch (e: IllegalStateException) {
            // The value is not a string
            ret.image = null
            // nextString throws without consuming when the token is neither a string nor a number,
            // so skipValue discards that value to let the loop reach the next name.
            `in`.skipValue()
          }
        }
        "link" -> {
          try {
            ret.link = `in`.nextString()
          } catch (e: IllegalStateException) {
            ret.link = null
            `in`.skipValue()
          }
        }
        else -> `in`.skipValue()
      }
    }
    `in`.endObject()
    return ret
  }

  override fun write(out: JsonWriter, banner: Banner) {
    out.beginObject()
      .name("image").value(banner.image)
      .name("link").value(banner.link)
      .endObject()
  }
}
