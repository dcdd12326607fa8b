package com.talrabex.catalog.android.product

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.ImageZoomActivity
import com.talrabex.catalog.android.data.ImageObject

/**
 * One page of the image gallery. A tap opens the image in ImageZoomActivity, which reloads it
 * from FileCache by its url.
 */
class ImageGalleryViewHolder(v: View, private val context: Context) : RecyclerView.ViewHolder(v) {
    private val image = v.findViewById<ImageView>(R.id.image)

    fun bind(imageObject: ImageObject) {
        image.setImageBitmap(imageObject.bmp)
        itemView.setOnClickListener {
            val intent = Intent(context, ImageZoomActivity::class.java)
            intent.putExtra(ImageZoomActivity.IMAGEURL, imageObject.imageUrl)
            context.startActivity(intent)
        }
    }
}
