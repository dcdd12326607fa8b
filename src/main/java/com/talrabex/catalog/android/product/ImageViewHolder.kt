/*
 * Shows an ImageObject's bitmap in the image view; unlike the gallery holder, the tap action comes
 * from the caller and covers the whole page view.
 */
package com.talrabex.catalog.android.product

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.data.ImageObject

/**
 * One page of the product's image carousel.
 */
class ImageViewHolder(v: View, context: Context) : RecyclerView.ViewHolder(v) {
    private val image = v.findViewById<ImageView>(R.id.image)

    fun bind(imageObject: ImageObject, onClick: View.OnClickListener) {
        image.setImageBitmap(imageObject.bmp)
        itemView.setOnClickListener(onClick)
    }
}
