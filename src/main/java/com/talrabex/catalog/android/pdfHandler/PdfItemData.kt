package com.talrabex.catalog.android.pdfHandler

import android.view.View

/**
 * One manual in the product's list: its name, and what a tap on the row does.
 */
data class PdfItemData(
    val name: String,
    val onClick: View.OnClickListener
)
