/*
 * Holds a banner's link and image address as a parcelable library item whose layout type, type and
 * id are fixed constants.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable

data class BannerModel(val link: String?, val imageUrl: String?) : LibraryItem {
    override val layoutType: Int
        get() = 0
    override val type: Long
        get() = 3
    override val id: Long
        get() = -1

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BannerModel> = object : Parcelable.Creator<BannerModel> {
            override fun createFromParcel(source: Parcel): BannerModel = BannerModel(source)
            override fun newArray(size: Int): Array<BannerModel?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the two strings in the same order writeToParcel writes them, link then image address.
     * Changing either order swaps the fields.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(link)
        writeString(imageUrl)
    }

    override fun describeContents() = 0
}
