/*
 * Shows a list of ImageObject entries with one gallery view holder per entry and a single view
 * type. update stores the caller's list itself and redraws every row, so later changes to that
 * list appear only after another notify.
 */
package com.talrabex.catalog.android.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.data.ImageObject
import com.talrabex.catalog.android.product.ImageGalleryViewHolder

class ImageGalleryAdapter: RecyclerView.Adapter<ImageGalleryViewHolder>() {
    private  var images: ArrayList<ImageObject> = arrayListOf()
    val TAG = "ProductImageAdapter"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageGalleryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.image_gallery_view_holder, parent, false)
        return ImageGalleryViewHolder(view, parent.context)
    }

    override fun getItemCount(): Int {
        return images.size
    }

    override fun onBindViewHolder(holder: ImageGalleryViewHolder, position: Int) {
        // A bind that throws is logged and the holder is left as it was, so one failing entry does
        // not stop the rest of the list.
        try {
            holder.bind(images[position])
        } catch (e: Exception) {
            Log.e(TAG, "Failed to bind view", e)
        }
    }

    fun update(it: ArrayList<ImageObject>) {
        images = it
        notifyDataSetChanged()
    }
}
