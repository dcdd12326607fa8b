/*
 * Assigning data fills the row's image, title and whole-row click listener; assigning null leaves
 * the views unchanged.
 */
package com.talrabex.catalog.android.adapters

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class PromotionsViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    var data: PromotionsItemData? = null
        set(value) {
            field = value
            data?.let {
                // A null bitmap clears the image view, so a recycled row does not keep an earlier
                // promotion's picture.
                image.setImageBitmap(it.image)
                title.text = it.title
                itemView.setOnClickListener(it.onClick)
            }
        }
    private val image = v.findViewById<AppCompatImageView>(R.id.view_holder_promotion_image)
    private val title = v.findViewById<AppCompatTextView>(R.id.view_holder_promotion_text)

}
