/*
 * Feeds a RecyclerView a subcategory list that starts with a header row showing headerText. Next
 * comes an item row showing allText that runs onClickAll, and then the given items. Each row's
 * view type is its CategoryItem type ordinal, which picks the header or item layout and holder.
 * setData rebuilds the whole list and redraws every row.
 */
package com.talrabex.catalog.android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class SubcategoryAdapter(var headerText: String, val allText: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val displayedData = mutableListOf<CategoryItem>()
    private var allData = listOf<CategoryItem>()

    /**
     * Must be set before setData is called, or setData throws.
     */
    var onClickAll: View.OnClickListener? = null

    fun setData(items: List<CategoryItem>) {
        displayedData.clear()
        addHeader()
        // For example, three items give five rows: the header, this "all" row and then the three
        // items.
        displayedData.add(CategoryItem(allText, CategoryType.Item, onClickAll ?: throw Exception("Click all listener required"), -1, null))
        displayedData.addAll(items)
        // Keeps a copy of the full row list, including the header and the "all" row.
        allData = displayedData.toList()
        notifyDataSetChanged()
    }

    private fun addHeader() {
        // The header holder never uses its action, so an empty listener fills that slot.
        displayedData.add(CategoryItem(headerText, CategoryType.Header, View.OnClickListener {}, -1, null))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than Header or Item throws, so every CategoryItem must use one of these
        // two.
        if (viewType == CategoryType.Header.ordinal) {
            val view = inflateViewHolder(R.layout.view_holder_subcategory_header, parent)
            return SubcategoryHeaderViewHolder(view)
        } else if (viewType == CategoryType.Item.ordinal) {
            val view = inflateViewHolder(R.layout.view_holder_subcategory_item, parent)
            return SubcategoryItemViewHolder(view)
        } else {
            throw Exception("Unexpected subcategory type")
        }
    }

    override fun getItemViewType(position: Int): Int {
        return displayedData[position].type.ordinal
    }

    private fun inflateViewHolder(resId: Int, parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(resId, parent, false)
    }

    override fun getItemCount(): Int {
        return displayedData.size
    }

    /**
     * A holder of any other class is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SubcategoryHeaderViewHolder) {
            holder.setHeader(displayedData[position].title)
        } else if (holder is SubcategoryItemViewHolder) {
            holder.setData(displayedData[position])
        }
    }
}
