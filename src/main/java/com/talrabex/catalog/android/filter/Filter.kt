/*
 * Serializable filter group holding its key, display name, expansion flag and mutable list of
 * values.
 */
package com.talrabex.catalog.android.filter

import java.io.Serializable

data class Filter(var key: String, var name: String, var isSelected: Boolean, var values: MutableList<FilterValue>) : Serializable {

}
