/*
 * One promotion: a title, an image that may be null, and a required click handler.
 */
package com.talrabex.catalog.android.adapters

import android.graphics.Bitmap
import android.view.View

data class PromotionsItemData(
    val title: String,
    val image: Bitmap?,
    val onClick: View.OnClickListener
)
