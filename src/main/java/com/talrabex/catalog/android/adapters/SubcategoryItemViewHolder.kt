/*
 * Shows one subcategory row and makes the whole row run the item's action when it is tapped.
 */
package com.talrabex.catalog.android.adapters

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class SubcategoryItemViewHolder (view: View) : RecyclerView.ViewHolder(view) {

    private val titleText: AppCompatTextView = view.findViewById(R.id.subcategory_item_title)

    fun setData(data: CategoryItem) {
        titleText.setText(data.title, TextView.BufferType.NORMAL)
        // Setting the listener on each bind replaces the one left by a row this holder showed
        // before.
        itemView.setOnClickListener(data.action)
    }
}
