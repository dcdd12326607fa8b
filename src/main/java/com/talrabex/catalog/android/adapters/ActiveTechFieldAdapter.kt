/*
 * RecyclerView adapter holding a growing list of title/value technical fields. Callers append rows
 * one at a time with addData or wipe them with clearData. Each row is drawn by
 * ActiveTechFieldViewHolder from the view_holder_active_tech_field layout.
 */
package com.talrabex.catalog.android.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.R

class ActiveTechFieldAdapter : RecyclerView.Adapter<ActiveTechFieldViewHolder>() {
    private val listData = mutableListOf<ArticleTechFieldData>()

    fun addData(data: ArticleTechFieldData) {
        listData.add(data)
        // After the append, the new row is last: adding to 3 rows gives itemCount 4, so position 3
        // is notified.
        notifyItemInserted(itemCount - 1)
    }

    fun clearData() {
        listData.clear()
        // Clearing removes every row at once, so a full refresh replaces per-item notifications.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActiveTechFieldViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.view_holder_active_tech_field, parent, false)
        return ActiveTechFieldViewHolder(view)
    }

    override fun getItemCount() = listData.size

    override fun onBindViewHolder(holder: ActiveTechFieldViewHolder, position: Int) {
        holder.setData(listData[position])
    }

}
