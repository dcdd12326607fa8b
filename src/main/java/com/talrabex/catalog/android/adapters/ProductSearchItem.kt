/*
 * Holds the data for one search suggestion row, including its click action.
 */
package com.talrabex.catalog.android.adapters

import android.view.View

data class ProductSearchItem(
    val title: String,
    val brandName: String,
    val articleId: String,
    val imageUrl: String?,
    var action: View.OnClickListener
)
