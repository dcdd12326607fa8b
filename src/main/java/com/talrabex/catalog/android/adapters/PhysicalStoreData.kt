/*
 * Holds one physical store row; viewType defaults to Item, so only header rows need to pass it.
 */
package com.talrabex.catalog.android.adapters

import android.location.Location
import android.view.View

data class PhysicalStoreData(
    val id: String,
    val title: String,
    val distance: String?,
    val location: Location?,
    val onClick: View.OnClickListener? = null,
    val inStock: Boolean,
    val viewType: PhysicalStoreViewType = PhysicalStoreViewType.Item
)
