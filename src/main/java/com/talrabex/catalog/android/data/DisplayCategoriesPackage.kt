package com.talrabex.catalog.android.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.util.LinkedList

/**
 * Parcelable holder for a toolbar title, a list of categories and a category id.
 * Only the toolbar title and the category id are written to a parcel.
 */
data class DisplayCategoriesPackage(
    val toolbarTitle: String,
    val categories: List<CategoryData>,
    val categoryId: String
): Serializable, Parcelable {
    /**
     * Fields must be read in the same order writeToParcel writes them; categories always come back
     * as an empty list.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        LinkedList(),
        parcel.readString() ?: ""
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(toolbarTitle)
        parcel.writeString(categoryId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the creator by the name CREATOR, so this name must stay.
     */
    companion object CREATOR : Parcelable.Creator<DisplayCategoriesPackage> {
        override fun createFromParcel(parcel: Parcel): DisplayCategoriesPackage {
            return DisplayCategoriesPackage(parcel)
        }

        override fun newArray(size: Int): Array<DisplayCategoriesPackage?> {
            return arrayOfNulls(size)
        }
    }

}
