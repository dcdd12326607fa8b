package com.talrabex.catalog.android.adapters

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class ProductTechFieldViewHolder(
    var context: Context,
    view: View
) : RecyclerView.ViewHolder(view) {

    private val itemText = view.findViewById<AppCompatTextView>(R.id.view_holder_tech_field_text)

    /**
     * Text is always set; the listener and link colour apply only to clickable rows, others lose
     * any earlier listener and get the plain cell colour.
     */
    fun setData(data: ProductTechFieldData) {
        itemText.text = data.text
        if (data.clickable) {
            itemText.setOnClickListener(data.action)
            itemText.setTextColor(ContextCompat.getColor(context, R.color.lunablue))
        } else {
            itemText.setOnClickListener(null)
            itemText.isClickable = false
            itemText.setTextColor(ContextCompat.getColor(context, R.color.cellTextColor))
        }
    }
}
