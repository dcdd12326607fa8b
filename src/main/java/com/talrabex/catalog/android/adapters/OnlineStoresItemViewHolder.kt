/*
 * Fills one online store row with its title, shows or hides the in-stock block, and sets the row's
 * click listener. Each of these is set on every bind because the view is recycled.
 */
package com.talrabex.catalog.android.adapters

import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class OnlineStoresItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private var itemData: OnlineStoreData? = null

    private val title: AppCompatTextView = view.findViewById(R.id.online_store_title)
    private val inStock: ConstraintLayout = view.findViewById(R.id.in_stock)
    fun setData(data: OnlineStoreData) {
        itemData = data

        title.text = data.title
        // GONE rather than INVISIBLE, so the block takes no space when the store has no stock.
        if (data.inStock) inStock.visibility = View.VISIBLE
        else inStock.visibility = View.GONE
        // A null onClick also clears whatever listener an earlier bind put on this recycled view.
        itemView.setOnClickListener(data.onClick)
    }
}
