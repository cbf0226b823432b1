package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.model.Banner
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.util.BannerTypeAdapter
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryParsingTest {

    @Test
    fun libraryAnswerParsesWithTheBannerAdapterAsFulfillmentKitServiceBuildsIt() {
        val gson = GsonBuilder().registerTypeAdapter(Banner::class.java, BannerTypeAdapter().nullSafe()).create()
        val json = """{"available_issues":[1,2],"entitlements":[2],
            "banners":[{"image":"b.png","link":"internal://issue/2"}],
            "categories":{"News":[1]}}"""

        val library = gson.fromJson(json, Library::class.java)

        assertEquals(listOf(1L, 2L), library.available_issues)
        assertEquals("internal://issue/2", library.banners!![0].link)
        assertEquals(listOf(1L), library.categories!!["News"])
    }
}
