/*
 * Shows product search suggestions, one row per ProductSearchItem, inflated from the suggestion
 * layout. Assigning itemData stores the list and refreshes all rows through filterValues. Rows are
 * counted and bound from itemData.
 */
package com.talrabex.catalog.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class ProductSeachResultsAdapter(
    private val context: Context
) : RecyclerView.Adapter<ProductSearchViewHolder>() {

    /**
     * Assigning this is how rows are loaded, and each assignment triggers a full refresh.
     */
    var itemData: List<ProductSearchItem> = listOf()
        set(value) {
            field = value
            filterValues(value)
        }

    private var filteredData: List<ProductSearchItem> = listOf()

    private fun filterValues(data: List<ProductSearchItem>) {
        filteredData = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductSearchViewHolder {
        val v = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.search_suggestion_view, parent, false)

        return ProductSearchViewHolder(v)
    }

    override fun onBindViewHolder(holder: ProductSearchViewHolder, position: Int) {
        // The context is passed through so the holder can format strings and load images.
        holder.setData(itemData[position], context)
    }

    override fun getItemCount(): Int = itemData.size
}
