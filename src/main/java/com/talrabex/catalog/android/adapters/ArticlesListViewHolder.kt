/*
 * Fills one article row from an ArticleListItemData, and every field is set again on each bind
 * because RecyclerView reuses the holder for other rows.
 */
package com.talrabex.catalog.android.adapters

import android.content.Context
import android.util.Log
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.storage.FileCache

class ArticlesListViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val TAG = "ArticlesListViewHolder"
    val image: AppCompatImageView = itemView.findViewById(R.id.vh_articles_item_image)
    val title: AppCompatTextView = itemView.findViewById(R.id.vh_articles_title)
    val brandname: AppCompatTextView = itemView.findViewById(R.id.vh_articles_brand_name)
    val articleId: AppCompatTextView = itemView.findViewById(R.id.vh_articles_id)
    val context: Context = view.context

    fun setData(item: ArticleListItemData) {
        // Lowercases and then capitalizes the first letter, so "RED SHOE" shows as "Red shoe"; a
        // null article leaves the text null.
        title.text = item.article?.title?.toLowerCase()?.capitalize()
        brandname.text = item.article?.brandname?.toLowerCase()?.capitalize()
        articleId.text = context.getString(R.string.article_kolon, item.articleId)
        itemView.setOnClickListener(item.action)

        // Clears the previous row's picture before loading, so a reused holder does not keep
        // showing another row's image.
        image.setImageDrawable(null)

        val imageUrls = item.imageUrls
        if (imageUrls != null) {
            // A load that throws falls back to the image_missing drawable, the same as a null url
            // list.
            try {
                FileCache.loadImage(imageUrls, image, context)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load image", e)
                image.setImageResource(R.drawable.image_missing)
            }
        } else {
            image.setImageResource(R.drawable.image_missing)
        }
    }
}
