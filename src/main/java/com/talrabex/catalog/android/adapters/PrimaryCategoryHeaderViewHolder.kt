/*
 * Binds a header row by writing the item's title into its title text view, which is looked up
 * again on every bind.
 */
package com.talrabex.catalog.android.adapters

import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class PrimaryCategoryHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun setData(item: CategoryItem) {
        itemView.findViewById<AppCompatTextView>(R.id.primary_category_header_title).apply {
            text = item.title
        }
    }
}
