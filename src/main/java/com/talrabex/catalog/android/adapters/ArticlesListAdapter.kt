/*
 * Feeds a RecyclerView with one header row followed by article rows, all kept in the data list.
 * The header row is added once at construction and survives every clear, since clear removes only
 * rows of type Item. setItems replaces all article rows and picks the header text, while add and
 * update change single rows matched by articleId. Each row's ListType ordinal serves as its view
 * type, which onCreateViewHolder maps back to a layout and onBindViewHolder to the matching
 * holder.
 */
package com.talrabex.catalog.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.utils.MANY_ARTICLES

class ArticlesListAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var data: MutableList<ArticleListItemData> = mutableListOf()
    /**
     * Text shown in the header row; it is set only by setItems, so it keeps the last count until
     * setItems runs again.
     */
    private var headerTitle = ""

    init {
        data.add(ArticleListItemData("", null, null, null, ListType.Header, null))
        notifyItemInserted(itemCount)
    }

    // An item whose articleId is already listed is updated in place instead of added again
    fun add(item: ArticleListItemData) {
        val contains = data.asSequence().any { it.articleId == item.articleId }
        if (contains) {
            update(item)
        } else {
            data.add(item)
            notifyItemInserted(itemCount - 1)
        }
    }

    /**
     * Returns null when no row has this articleId. The row is redrawn when it is next bound, so it
     * need not have been bound before.
     */
    fun update(item: ArticleListItemData): Unit? {
        return data.firstOrNull { it.articleId == item.articleId }?.run {
            this.article = item.article
            notifyItemChanged(data.indexOf(this))
        }
    }

    /**
     * Leaves the header row in place. Passing false skips the redraw so that a caller which adds
     * rows next, as setItems does, notifies once afterwards.
     */
    fun clear(clearOnRemove: Boolean = true) {
        data.removeAll { it.listType == ListType.Item }
        if (clearOnRemove) {
            notifyDataSetChanged()
        }
    }

    fun setItems(items: MutableList<ArticleListItemData>) {
        val manyArticles = context.getString(R.string.num_articles_100_plus)
        val articlesFound = context.getString(R.string.num_articles, items.size)

        // Counts up to MANY_ARTICLES show the exact number; any larger list shows the fixed
        // many-articles string instead.
        headerTitle = if (items.size <= MANY_ARTICLES) articlesFound else manyArticles
        clear(false)
        data.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder

        if (viewType == ListType.Header.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.view_holder_articles_header,
                parent,
                false
            )
            holder = ArticlesHeaderViewHolder(view)
        } else if (viewType == ListType.Item.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.view_holder_articles_item,
                parent,
                false
            )
            holder = ArticlesListViewHolder(view)
        } else {
            // Any view type other than the two ListType ordinals is rejected.
            throw Exception("Unexpected list type")
        }

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return data[position].listType.ordinal
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ArticlesListViewHolder) {
            val item = data[position]
            holder.setData(item)
        }

        if (holder is ArticlesHeaderViewHolder) {
            holder.setText(headerTitle)
        }
    }
}
