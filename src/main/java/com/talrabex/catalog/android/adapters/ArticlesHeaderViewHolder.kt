/*
 * Holder for a header row in the articles list. It keeps the header text view and the view's
 * context, and setText replaces the displayed title.
 */
package com.talrabex.catalog.android.adapters

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.R

class ArticlesHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: AppCompatTextView = itemView.findViewById(R.id.vh_articles_header)
    val context: Context = view.context

    fun setText(headerTitle: String) {
        title.text = headerTitle
    }
}
