/*
 * Wraps a list of CategoryData so it can be passed as Serializable or Parcelable. writeToParcel
 * writes nothing, and the Parcel constructor ignores its parcel, so a parceled instance comes back
 * with an empty list.
 */
package com.talrabex.catalog.android.fragments

import android.os.Parcel
import android.os.Parcelable
import com.talrabex.catalog.android.data.CategoryData
import java.io.Serializable
import java.util.LinkedList

data class CategoriesDataList(
        val data: List<CategoryData>
) : Serializable, Parcelable {
    constructor(parcel: Parcel) : this(LinkedList()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Because the companion is named CREATOR, Kotlin emits the static CREATOR field that Android
     * looks up.
     */
    companion object CREATOR : Parcelable.Creator<CategoriesDataList> {
        override fun createFromParcel(parcel: Parcel): CategoriesDataList {
            return CategoriesDataList(parcel)
        }

        override fun newArray(size: Int): Array<CategoriesDataList?> {
            return arrayOfNulls(size)
        }
    }
}
