/*
 * Holds More-list rows in the order they are added; add appends one and notifies only the new
 * position, and binding copies the row's text, id and listener onto a TextView inflated from
 * more_item.
 */
package com.talrabex.catalog.android.more

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

/**
 * Rows of the More list. Each row's view carries the id it was added with, so one listener can
 * tell the rows apart by view.id.
 */
class MoreAdapter : RecyclerView.Adapter<MoreAdapter.MoreViewHolder>() {
    private val items = arrayListOf<MoreItem>()

    fun add(text: String, id: Int, listener: View.OnClickListener) {
        items.add(MoreItem(text, id, listener))
        notifyItemInserted(items.size - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.more_item, parent, false)
        // The root of more_item must be a TextView, or this cast throws.
        return MoreViewHolder(view as TextView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MoreViewHolder, position: Int) {
        val item = items[position]
        holder.text.text = item.text
        // A recycled view takes the id of the row now bound, so a shared listener reading view.id
        // sees the current row.
        holder.text.id = item.id
        holder.text.setOnClickListener(item.listener)
    }

    private class MoreItem(val text: String, val id: Int, val listener: View.OnClickListener)

    class MoreViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
