/*
 * One catalog face that can travel between screens in a Parcel. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so any field that is added or moved must
 * change in both places together.
 */
package com.welvorix.amazfitwatchface.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One face of the catalog, as the server lists it. Passed to the detail screen as argument "face".
 */
data class WatchFaceItem(
    val id: String,
    val name: String,
    val description: String,
    val thumb_normal: String,
    val downloadUrls: List<String>,
    val tags: List<String>?,
    val updatedAt: String,
    val compatible: String,
    val downloads: String,
    val views: String,
    val favourites: Int,
    val isPremiumFace: Boolean
) : Parcelable {

    /**
     * Each !! read throws if a null string was written. Only tags may be null, because
     * writeStringList(null) reads back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
        parcel.createStringArrayList()!!, parcel.createStringArrayList(), parcel.readString()!!,
        parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt(),
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(thumb_normal)
        parcel.writeStringList(downloadUrls)
        parcel.writeStringList(tags)
        parcel.writeString(updatedAt)
        parcel.writeString(compatible)
        parcel.writeString(downloads)
        parcel.writeString(views)
        parcel.writeInt(favourites)
        // The boolean is written as 1 or 0 and read back with any nonzero value as true.
        parcel.writeInt(if (isPremiumFace) 1 else 0)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR because the platform finds a Parcelable's creator through a static field with
     * that name.
     */
    companion object CREATOR : Parcelable.Creator<WatchFaceItem> {
        override fun createFromParcel(parcel: Parcel) = WatchFaceItem(parcel)
        override fun newArray(size: Int) = arrayOfNulls<WatchFaceItem>(size)
    }
}
