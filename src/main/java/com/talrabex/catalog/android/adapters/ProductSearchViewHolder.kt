/*
 * Fills one search suggestion row. Its four views are looked up once, then each bind sets the
 * title, brand, article id, image and click action from a ProductSearchItem.
 */
package com.talrabex.catalog.android.adapters

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.storage.FileCache

class ProductSearchViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val title = v.findViewById<AppCompatTextView>(R.id.search_suggestion_title)
    private val brandName = v.findViewById<AppCompatTextView>(R.id.search_suggestion_brand_name)
    private val articleId = v.findViewById<AppCompatTextView>(R.id.search_suggestion_article_id)
    private val image = v.findViewById<AppCompatImageView>(R.id.search_suggestion_image)

    fun setData(item: ProductSearchItem, context: Context) {
        // The text is lowercased and then capitalized, so "BRAKE PAD" shows as "Brake pad".
        title.text = item.title.toLowerCase().capitalize()
        // An empty brand hides the view with GONE, so it takes no space in the layout.
        if (item.brandName.isNotEmpty()) {
            brandName.text = item.brandName.toLowerCase().capitalize()
            brandName.visibility = View.VISIBLE
        } else {
            brandName.visibility = View.GONE
        }

        // The article id is passed as the format argument of the article_kolon string.
        articleId.text = context.getString(R.string.article_kolon, item.articleId)

        if (item.imageUrl != null) {
            // The image is cleared first so a recycled row doesn't keep the previous item's
            // picture before FileCache.loadImage sets one.
            image.setImageDrawable(null)
            FileCache.loadImage(item.imageUrl, image, context)
        } else {
            // Without a URL, the image_missing drawable is shown instead.
            image.setImageResource(R.drawable.image_missing)
        }

        // The listener is set on every bind, so a recycled row always carries this item's action.
        itemView.setOnClickListener(item.action)
    }
}
