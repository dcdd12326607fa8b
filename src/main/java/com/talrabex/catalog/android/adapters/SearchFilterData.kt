package com.talrabex.catalog.android.adapters

import android.widget.CompoundButton

import com.talrabex.catalog.android.data.CategoryData

/**
 * viewHolder is filled in by SearchFilterAdapter when the row is bound; startValue is replaced when
 * it applies the category filter.
 */
data class SearchFilterData(
    val categoryData: CategoryData,
    var startValue: Boolean,
    val onCheck: CompoundButton.OnCheckedChangeListener?,
    var viewHolder: SearchFilterViewHolder? = null
)
