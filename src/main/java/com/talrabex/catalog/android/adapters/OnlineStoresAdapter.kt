/*
 * Feeds a RecyclerView a list of online stores: one header row, then store rows. getItemViewType
 * passes each row's viewType ordinal to onCreateViewHolder, which maps it back to a layout and
 * holder. onBindViewHolder fills only the store rows. setData swaps the store rows behind the
 * header and then redraws the whole list.
 */
package com.talrabex.catalog.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class OnlineStoresAdapter(
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val data: MutableList<OnlineStoreData> = mutableListOf()

    /**
     * Adds the header once, so a new adapter already has one row before setData is ever called.
     */
    init {
        data.add(
            OnlineStoreData(
                "",
                context.getString(R.string.choose_shop),
                onClick = null,
                false,
                OnlineStoreViewType.Header
            )
        )
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            OnlineStoreViewType.Item.ordinal -> {
                val view = inflater.inflate(R.layout.view_holder_online_store_item, parent, false)
                OnlineStoresItemViewHolder(view)
            }
            OnlineStoreViewType.Header.ordinal -> {
                val view = inflater.inflate(R.layout.view_holder_online_store_header, parent, false)
                OnlineStoreHeaderViewHolder(view)
            }
            else -> {
                // Any number other than the two ordinals fails at the layout step.
                throw Exception("Unexpected online store view type: $viewType")
            }
        }
    }

    override fun getItemCount(): Int = data.size


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is OnlineStoresItemViewHolder -> holder.setData(data[position])
        }
    }

    override fun getItemViewType(position: Int): Int {
        return data[position].viewType.ordinal
    }

    fun setData(items: List<OnlineStoreData>) {
        // Drops only the Item rows, so the header stays first. Incoming rows that are not Item are
        // skipped, so three items with one Header among them give [header, item, item].
        data.removeAll { it.viewType == OnlineStoreViewType.Item }
        data.addAll(items.filterIndexed { index, data -> data.viewType == OnlineStoreViewType.Item })
        this.notifyDataSetChanged()
    }
}
