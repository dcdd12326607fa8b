/*
 * Shows a list of promotions, inflating the promotion layout for each row. On bind, each holder is
 * handed its item, and the holder fills in the image, title and click listener.
 */
package com.talrabex.catalog.android.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class PromotionsAdapter : RecyclerView.Adapter<PromotionsViewHolder>() {
    /**
     * Assigning a new list redraws every row at once, with no per-item change animation.
     */
    var items = listOf<PromotionsItemData>()
        @SuppressLint("NotifyDataSetChanged")
        set(newData) {
            field = newData
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromotionsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_promotion_item, parent, false)
        return PromotionsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: PromotionsViewHolder, position: Int) {
        // The position is always below items.size, since getItemCount reports that size.
        holder.data = items[position]
    }
}
