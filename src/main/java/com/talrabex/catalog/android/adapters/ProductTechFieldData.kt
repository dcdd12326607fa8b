/*
 * One technical-field row: text, kind, and a listener the view holder attaches only when
 * clickable.
 */
package com.talrabex.catalog.android.adapters

import android.view.View

data class ProductTechFieldData(
    val text: String,
    val productTechFieldType: ProductTechFieldType = ProductTechFieldType.Item,
    var clickable: Boolean = false,
    val action: View.OnClickListener? = null
)
