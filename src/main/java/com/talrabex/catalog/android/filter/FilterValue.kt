/*
 * A serializable, mutable holder for one filter option and its selection state.
 */
package com.talrabex.catalog.android.filter

import java.io.Serializable

data class FilterValue(
    var value: String,
    var name: String,
    var isSelected: Boolean
) : Serializable
