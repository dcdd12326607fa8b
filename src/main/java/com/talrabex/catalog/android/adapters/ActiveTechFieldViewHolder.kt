/*
 * Caches the title and content text views of one tech-field row and copies an
 * ArticleTechFieldData's title and value into them when bound.
 */
package com.talrabex.catalog.android.adapters

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.R

class ActiveTechFieldViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val title = view.findViewById<AppCompatTextView>(R.id.active_tech_field_title)
    val content = view.findViewById<AppCompatTextView>(R.id.active_tech_field_content)

    fun setData(data: ArticleTechFieldData) {
        title.text = data.title
        content.text = data.value
    }

}
