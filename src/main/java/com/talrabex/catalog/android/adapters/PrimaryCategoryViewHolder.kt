/*
 * Binds a category item row. The title view is cached once at construction, and each bind sets the
 * title and, when present, the row's click listener.
 */
package com.talrabex.catalog.android.adapters

import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class PrimaryCategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Throws at construction if the inflated layout has no title view.
     */
    private val title = view.findViewById<AppCompatTextView>(R.id.category_item_title) ?: throw Exception("Failed to find item title")

    fun setData(item: CategoryItem) {
        title.text = item.title
        // A null action leaves any listener the recycled row already had.
        item.action?.let {
            itemView.setOnClickListener(it)
        }
    }
}
