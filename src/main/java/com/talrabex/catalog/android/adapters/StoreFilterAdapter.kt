/*
 * Shows a searchable list of filter items headed by one title row. setData fills allData with the
 * header and items, and fills itemData with the same rows; itemData is what the list displays.
 * searchFilterData and clearSearchFilter always rebuild itemData from allData, so allData is the
 * full set every search starts from. Each bound row also records its holder in boundViewHolder.
 */
package com.talrabex.catalog.android.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class StoreFilterAdapter(
    val context: Context
) : RecyclerView.Adapter<StoreFilterItemViewHolder>() {

    /**
     * The rows currently shown; getItemCount and onBindViewHolder read only this list.
     */
    private val itemData = mutableListOf<StoreFilterItemData>()
    /**
     * The header plus every item from the last setData; searches never remove rows from it.
     */
    private val allData = mutableListOf<StoreFilterItemData>()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(headerText: String, data: List<StoreFilterItemData>) {
        itemData.clear()
        allData.clear()

        // The header sits at position 0 of both lists.
        val header = StoreFilterItemData(headerText, null, null, null, StoreFilterItemType.Header)
        itemData.add(header)
        allData.add(header)

        itemData.addAll(data)
        allData.addAll(data)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun searchFilterData(search: String) {
        // The full list is restored first, so an empty search acts like a clear; a non-empty
        // search then narrows the list and notifies a second time.
        clearSearchFilter()
        if (search.isNotEmpty()) {
            // Header rows are always kept so the list keeps its title
            val filteredData = allData.filter {
                // Case-insensitive substring match, e.g. "ma" keeps a row titled "Main Street".
                it.title.contains(search, true) || it.itemType == StoreFilterItemType.Header
            }
            itemData.clear()
            itemData.addAll(filteredData)
            notifyDataSetChanged()
        }

    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearSearchFilter() {
        itemData.clear()
        itemData.addAll(allData)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreFilterItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_holder_store_filter_item, parent, false)

        return StoreFilterItemViewHolder(view, context)
    }

    override fun getItemCount(): Int {
        return itemData.size
    }

    override fun onBindViewHolder(holder: StoreFilterItemViewHolder, position: Int) {
        val data = itemData[position]
        // Overwritten on each bind; a holder later reused for another row stays recorded on this
        // row too.
        data.boundViewHolder = holder
        holder.setData(data)
    }


}
