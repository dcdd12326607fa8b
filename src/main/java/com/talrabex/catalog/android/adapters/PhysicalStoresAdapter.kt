/*
 * Feeds a RecyclerView a list of physical stores: a header row, then store rows. Each row's
 * viewType ordinal picks its layout and holder in onCreateViewHolder, and only store rows get data
 * bound. Unlike the online list, the header exists only after setData, which rebuilds the whole
 * list on each call.
 */
package com.talrabex.catalog.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class PhysicalStoresAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val data: MutableList<PhysicalStoreData> = mutableListOf()
    private val viewHolderItemList: MutableList<PhysicalStoresItemViewHolder> = mutableListOf()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            PhysicalStoreViewType.Item.ordinal -> {
                val view = inflater.inflate(R.layout.view_holder_physical_store_item, parent, false)
                PhysicalStoresItemViewHolder(view)
            }
            PhysicalStoreViewType.Header.ordinal -> {
                val view = inflater.inflate(R.layout.view_holder_physical_store_header, parent, false)
                PhysicalStoreHeaderViewHolder(view)

            }
            else -> {
                // Raised for any view type other than the two enum ordinals.
                throw Exception("Unexpected Physical store view type: $viewType")
            }
        }
    }

    override fun getItemCount(): Int = data.size


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header holders match no branch and get nothing bound.
        when (holder) {
            is PhysicalStoresItemViewHolder -> {
                holder.setData(data[position])
                viewHolderItemList.add(holder)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return data[position].viewType.ordinal
    }

    /**
     * Empties data, then adds a fresh header and the Item rows, so the header sits at index 0;
     * before the first call getItemCount is 0. Rows with viewType Header are filtered out, so two
     * items give three rows.
     */
    fun setData(items: List<PhysicalStoreData>) {
        data.removeAll { it.viewType == PhysicalStoreViewType.Item }
        data.removeAll { it.viewType == PhysicalStoreViewType.Header }

        data.add(
            PhysicalStoreData(
                "",
                context.getString(R.string.choose_shop),
                distance = null,
                location = null,
                onClick = null,
                false,
                PhysicalStoreViewType.Header
            )
        )
        data.addAll(items.filterIndexed { index, data -> data.viewType == PhysicalStoreViewType.Item })
        viewHolderItemList.clear()
        this.notifyDataSetChanged()
    }

}
