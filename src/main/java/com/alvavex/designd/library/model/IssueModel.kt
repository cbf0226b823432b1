/*
 * Holds one library issue and passes it between Android components as a Parcelable. writeToParcel
 * writes the fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads
 * them back in that same order. The type is always TYPE_ISSUE, and layoutType returns the layout
 * field, which defaults to the medium layout.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

data class IssueModel(override val id: Long
    , val title: String?, val description: String?, val releaseDate: String?, val coverUrl: String?, val contentUrl: String?, val additionalFileUrl: String? = ""
    , val imageWidth: Int = -1, val imageHeight: Int = -1 // 이미지 사이즈
    , val price: String? = null, val layout: Int = LibraryItem.LAYOUT_TYPE_MEDIUM, val selected: Boolean = false
) : LibraryItem {
    override val type: Long
        get() = LibraryItem.TYPE_ISSUE

    override val layoutType: Int
        get() = layout


    /**
     * Reads in exactly the order writeToParcel writes, so reordering either side shifts every
     * later field.
     */
    constructor(source: Parcel) : this(source.readLong(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readInt(), source.readInt(), source.readString(), source.readInt(), source.readValue(null) as Boolean)

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(title)
        writeString(description)
        writeString(releaseDate)
        writeString(coverUrl)
        writeString(contentUrl)
        writeString(additionalFileUrl)
        writeInt(imageWidth)
        writeInt(imageHeight)
        writeString(price)
        writeInt(layout)
        // writeValue pairs with the readValue call and Boolean cast in the Parcel constructor.
        writeValue(selected)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IssueModel> = object : Parcelable.Creator<IssueModel> {
            override fun createFromParcel(source: Parcel): IssueModel = IssueModel(source)
            override fun newArray(size: Int): Array<IssueModel?> = arrayOfNulls(size)
        }
    }
}
