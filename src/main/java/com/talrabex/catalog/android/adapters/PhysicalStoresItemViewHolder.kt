/*
 * Fills one physical store row from a PhysicalStoreData with its title, in-stock block, click
 * listener and distance text. Each field is set on every bind, both when shown and when hidden,
 * because the view may be reused for another store.
 */
package com.talrabex.catalog.android.adapters

import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class PhysicalStoresItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private var itemData: PhysicalStoreData? = null

    private val title: AppCompatTextView = view.findViewById(R.id.physical_store_title)
    private val distance: AppCompatTextView = view.findViewById(R.id.physical_store_distance)
    private val inStock: ConstraintLayout = view.findViewById(R.id.in_stock)
    fun setData(data: PhysicalStoreData) {
        itemData = data

        title.text = data.title
        if (data.inStock) inStock.visibility = View.VISIBLE
        else inStock.visibility = View.GONE
        // A null onClick also clears any listener from an earlier bind of this view.
        itemView.setOnClickListener(data.onClick)

        val distanceText = data.distance
        // A null or empty distance hides the line and clears stale text left by a previous store;
        // any other value is shown as given.
        if (distanceText.isNullOrEmpty()) {
            distance.visibility = View.GONE
            distance.text = ""
        } else {
            distance.visibility = View.VISIBLE
            distance.text = distanceText
        }
    }
}
