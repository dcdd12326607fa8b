/*
 * Backs a list view of stored cart entries, with one cell per StoredArticle. getView fills a
 * recycled or newly inflated cell with the title, an optional brand name, the article number and
 * the first image. It also wires a delete button that removes the entry from Storage on a
 * background thread and then calls the RefreshListener so the owner can reload. Counts and cells
 * read the list property directly, so replacing it changes what the adapter shows.
 */
package com.talrabex.catalog.android.cart

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.servercom.Article
import com.talrabex.catalog.android.storage.DownloadImage
import com.talrabex.catalog.android.storage.Storage
import com.talrabex.catalog.android.storage.StoredArticle
import org.json.JSONArray
import kotlin.concurrent.thread

class CartAdapter(
    var context: Context,
    var list: List<StoredArticle>,
    val refreshListener: RefreshListener
): BaseAdapter() {

    val TAG = "CartAdapter"
    val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * The return type is Any, so callers receive a blank Article when the list is empty and the
     * StoredArticle at that position otherwise.
     */
    override fun getItem(position: Int): Any {
        return if (list.isEmpty()) {
            Article()
        } else {
            list[position]
        }
    }

    override fun isEmpty(): Boolean {
        return list.isEmpty()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
        val article = list[pos]
        // A recycled cell is reused when one is given; otherwise a new cell is inflated without
        // being attached to a parent.
        val view: View = convertView ?: inflater.inflate(R.layout.cart_item_cell, null)
        val cartItemTitle = view.findViewById<TextView>(R.id.cart_item_title)
        cartItemTitle.text = article.title
        // The brand row is hidden for an empty brand and explicitly made visible otherwise,
        // because a recycled cell may still be GONE from an earlier article.
        if (article.brandname.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.cart_item_brand_name).apply {
                visibility = View.GONE
            }
        } else {
            view.findViewById<TextView>(R.id.cart_item_brand_name).apply {
                text = article.brandname
                visibility = View.VISIBLE
            }
        }
        view.findViewById<TextView>(R.id.cart_item_article_number).apply {
           text = this@CartAdapter.context.getString(R.string.article_kolon, article.articleId)
        }
        // Deletion runs off the main thread, and refresh() is called on that same background
        // thread after it finishes, so the listener must switch threads itself before touching
        // views.
        view.findViewById<ImageView>(R.id.delete).setOnClickListener {
            thread {
                Storage.deleteFromCart(article.articleId, context)
                refreshListener.refresh()
            }
        }
        // imageUrl and imageFilename hold JSON array text, and only index 0 of each is used. A
        // parse error, an empty array or an exception thrown during the call is logged, and the
        // image view keeps whatever it showed before.
        try {
            val urls = JSONArray(article.imageUrl)
            val files = JSONArray(article.imageFilename)
            DownloadImage().loadImage(
                urls.getString(0), files.getString(0),
                view.findViewById(R.id.image)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open image for cart")
        }

        return view
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }
}
