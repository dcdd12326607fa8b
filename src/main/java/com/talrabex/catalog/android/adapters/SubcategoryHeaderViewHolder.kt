/*
 * Shows the title of a subcategory header row, the only value the adapter passes to it.
 */
package com.talrabex.catalog.android.adapters

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class SubcategoryHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val titleText: AppCompatTextView = view.findViewById(R.id.subcategory_header_title)

    fun setHeader(text: String) {
        titleText.setText(text, TextView.BufferType.NORMAL)
    }
}
