/*
 * Holds what one store filter row shows and does: title, optional distance and position, click
 * action, row kind.
 */
package com.talrabex.catalog.android.adapters

import android.location.Location
import android.view.View

data class StoreFilterItemData (
    val title: String,
    val distance: String?,
    val position: Location?,
    val onClick: View.OnClickListener?,
    val itemType: StoreFilterItemType,
    var boundViewHolder: StoreFilterItemViewHolder? = null
)
