/*
 * A subscription entry of the library list that can be written to a Parcel. type is always
 * TYPE_SUBSCRIPTION, and layoutType is whatever layout holds.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

data class SubscriptionModel(override val id: Long
    , val title: String?, val description: String?, val coverUrl: String?
    , val price: String? = null, val layout: Int = LibraryItem.LAYOUT_TYPE_MEDIUM
) : LibraryItem {
    override val type: Long
        get() = LibraryItem.TYPE_SUBSCRIPTION

    override val layoutType: Int
        get() = layout

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, title, description,
     * coverUrl, price, layout. A new field must go at the same position in both.
     */
    constructor(source: Parcel) : this(source.readLong(), source.readString(), source.readString(), source.readString(), source.readString(), source.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(title)
        writeString(description)
        writeString(coverUrl)
        writeString(price)
        writeInt(layout)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubscriptionModel> = object : Parcelable.Creator<SubscriptionModel> {
            override fun createFromParcel(source: Parcel): SubscriptionModel = SubscriptionModel(source)
            override fun newArray(size: Int): Array<SubscriptionModel?> = arrayOfNulls(size)
        }
    }
}
