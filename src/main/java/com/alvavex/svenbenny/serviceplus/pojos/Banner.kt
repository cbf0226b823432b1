/*
 * Holds a banner's image and link; Gson handles it through BannerTypeAdapter, which the annotation
 * names.
 */
package com.alvavex.svenbenny.serviceplus.pojos

import com.google.gson.annotations.JsonAdapter

@Deprecated("Use {@link com.alvavex.fulfillmentkit.model.Banner} instead.")
@JsonAdapter(BannerTypeAdapter::class)
class Banner {
    var image: String? = null
        internal set
    var link: String? = null
        internal set
}
