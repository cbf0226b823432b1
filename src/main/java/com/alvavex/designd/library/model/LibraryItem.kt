/*
 * Declares what every library list item must provide: a Parcelable form, an id, a type code and a
 * layout code. The annotations limit those codes to the companion constants, checked only by
 * source-level tooling.
 */
package com.alvavex.designd.library.model

import android.os.Parcelable
import androidx.annotation.IntDef
import androidx.annotation.LongDef
import androidx.annotation.StringDef

interface LibraryItem : Parcelable {
    @IntDef(LAYOUT_TYPE_BIG, LAYOUT_TYPE_MEDIUM, LAYOUT_TYPE_SMALL, LAYOUT_TYPE_BANNER)
    @Retention(AnnotationRetention.SOURCE)
    annotation class LayoutType

    @LayoutType
    val layoutType: Int

    val id: Long
    val type: Long

    @LongDef(TYPE_ISSUE, TYPE_SUBSCRIPTION, TYPE_BANNER, TYPE_FEATURED, TYPE_LOCAL_ISSUE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class ItemType

    @Retention(AnnotationRetention.SOURCE)
    @StringDef(APPLE_MARKET_KEY, GOOGLE_MARKET_KEY, AMAZON_MARKET_KEY)
    annotation class ProductMarket

    companion object {
        /**
         * These are sentinel values, and IssueModel defaults imageWidth and imageHeight to -1, the
         * same value as NO_SIZE.
         */
        const val NO_SIZE = -1
        const val NO_ID = -1L
        const val TYPE_ISSUE = 1L
        const val TYPE_SUBSCRIPTION = 2L
        const val TYPE_BANNER = 3L
        const val TYPE_FEATURED = 4L
        /**
         * This is zero, unlike the other item types, which run from 1 to 4.
         */
        const val TYPE_LOCAL_ISSUE = 0L // device에 다운로드된 이슈

        const val LAYOUT_TYPE_BANNER = 0 // 배너
        const val LAYOUT_TYPE_SMALL = 1
        const val LAYOUT_TYPE_MEDIUM = 2
        const val LAYOUT_TYPE_BIG = 3
        const val APPLE_MARKET_KEY = "apple"
        const val GOOGLE_MARKET_KEY = "google"
        const val AMAZON_MARKET_KEY = "amazon"
    }
}
