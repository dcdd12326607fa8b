/*
 * Lists product images, binding each one to an ImageViewHolder with a single click listener that
 * all rows share. update replaces the whole backing list and refreshes every row. getItem reads by
 * position, so a caller can map a clicked position back to its ImageObject.
 */
package com.talrabex.catalog.android.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.data.ImageObject
import com.talrabex.catalog.android.product.ImageViewHolder

import java.util.ArrayList

class ProductImageAdapter(val ctx : Context, private val onClickListener: View.OnClickListener) : RecyclerView.Adapter<ImageViewHolder>() {
    /**
     * Starts empty, so no rows show until update is called.
     */
    private var images : ArrayList<ImageObject> = ArrayList()
    val TAG = "ProductImageAdapter"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.image_view_holder, parent, false)
        return ImageViewHolder(view, parent.context)
    }

    override fun getItemCount(): Int {
        return images.size
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // A failure in bind is logged and swallowed, so that row keeps its previous content
        // instead of crashing the list.
        try {
            holder.bind(images[position], onClickListener)
        } catch (e : Exception) {
            Log.e(TAG, "Failed to bind view", e)
        }
    }

    fun update(it : ArrayList<ImageObject>) {
        // Keeps the caller's list reference itself.
        this.images = it
        notifyDataSetChanged()
    }

    /**
     * Throws for a position outside the list.
     */
    fun getItem(position : Int) : ImageObject = images[position]
}
