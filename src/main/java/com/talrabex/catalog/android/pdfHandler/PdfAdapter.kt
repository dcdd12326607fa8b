/*
 * Binds PdfItemData rows to views inflated from pdf_item with the adapter's own context: the name
 * goes into pdf_item_name and the item's listener onto the whole row.
 */
package com.talrabex.catalog.android.pdfHandler

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

/**
 * Lists manuals by name; a tap on a row runs that item's onClick.
 */
class PdfAdapter(private val context: Context) : RecyclerView.Adapter<PdfAdapter.PdfViewHolder>() {
    private var items = listOf<PdfItemData>()

    /**
     * Replaces the whole list and redraws every row.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<PdfItemData>) {
        // The caller's list itself is held; rows change on screen only after a notify such as the
        // one below.
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PdfViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.pdf_item, parent, false)
        return PdfViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: PdfViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // The listener is set on every bind, so a recycled row runs the listener of its current
        // item.
        holder.itemView.setOnClickListener(item.onClick)
    }

    class PdfViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.pdf_item_name)
    }
}
