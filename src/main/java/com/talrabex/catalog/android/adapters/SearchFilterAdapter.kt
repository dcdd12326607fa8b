/*
 * Lists category checkbox rows and keeps their checked state in line with a list of selected
 * categories. Setting either displayItems or categoryFilter reruns applyFilters. That method
 * stores each row's selection in its startValue, ticks the holder still showing that row, then
 * redraws all rows. The redraw makes onBindViewHolder rebind each holder from startValue, and also
 * record the holder on the row's data for the next applyFilters.
 */
package com.talrabex.catalog.android.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.data.CategoryData

class SearchFilterAdapter : RecyclerView.Adapter<SearchFilterViewHolder>() {

    /**
     * New rows are checked against the current categoryFilter, so they start with their selection
     * applied.
     */
    var displayItems = listOf<SearchFilterData>()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            applyFilters()
        }

    /**
     * Matching is by category id only; an empty filter unchecks every row.
     */
    var categoryFilter = listOf<CategoryData>()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            applyFilters()
        }

    @SuppressLint("NotifyDataSetChanged")
    private fun applyFilters() {
        displayItems.forEachIndexed { index, data ->
            val isSelected = categoryFilter.any { it.id == data.categoryData.id }
            // Kept for the redraw below, which binds each row from its startValue.
            data.startValue = isSelected
            // Null for rows never bound; a holder recycled for another row is not updated here.
            data.viewHolder?.takeIf { it.bindingAdapterPosition == index }?.setCheckbox(isSelected)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SearchFilterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_holder_search_filter, parent, false)
        return SearchFilterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return displayItems.size
    }

    override fun onBindViewHolder(holder: SearchFilterViewHolder, position: Int) {
        val data = displayItems[position]
        // Overwritten on each bind, so a holder reused for another row stays recorded on the old
        // row's data as well; applyFilters checks the position for that reason.
        data.viewHolder = holder
        holder.setData(data)
    }
}
