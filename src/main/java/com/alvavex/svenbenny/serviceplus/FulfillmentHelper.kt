/*
 * Fills cover image URL templates and converts objects between classes through a Gson JSON round
 * trip.
 */
package com.alvavex.svenbenny.serviceplus

import com.google.gson.Gson

@Deprecated("Use {@link com.alvavex.fulfillmentkit.util.FulfillmentKitUtil} instead.")
object FulfillmentHelper {
    fun generateCoverImageUrl(
        imageUrl: String,
        id: Long,
        small: Boolean
    ): String {
        // Example: "c/<id>/<width>x<height>" with id 7 and small true gives "c/7/344x", because
        // the height placeholder is always emptied.
        val coverurl = imageUrl
            .replace("<id>", "$id")
            .replace("<width>", if (small) "344" else "600")
            .replace("<height>", "")
        return coverurl
    }

    internal fun <T> map(
        classOfT: Class<T>,
        o: Any,
        gson: Gson
    ): T = gson.fromJson(gson.toJson(o), classOfT)
}
