package com.talrabex.catalog.android.adapters

import android.widget.CompoundButton

import com.talrabex.catalog.android.data.CategoryData

/**
 * viewHolder is filled in by SearchFilterAdapter when the row is bound.
 */
data class SearchFilterData(
    val categoryData: CategoryData,
    val startValue: Boolean,
    val onCheck: CompoundButton.OnCheckedChangeListener?,
    var viewHolder: SearchFilterViewHolder? = null
)
