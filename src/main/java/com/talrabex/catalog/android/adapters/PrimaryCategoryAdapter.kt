/*
 * Shows a category list that starts with one header row, built from a string resource, followed by
 * item rows. setData and applyFilter each rebuild displayedData from scratch: they clear it, add
 * the header, add the items, then refresh the whole list. setData takes its items from the caller,
 * and applyFilter takes them from fullFilterData. The view type is the CategoryType ordinal, so
 * getItemViewType, onCreateViewHolder and onBindViewHolder agree on which holder and layout each
 * row gets.
 */
package com.talrabex.catalog.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class PrimaryCategoryAdapter(
    val context: Context, var fullFilterData: List<CategoryItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the rows as shown. After either setData or applyFilter, index 0 is the header.
     * Before either is called the list is empty and no rows show.
     */
    private val displayedData = mutableListOf<CategoryItem>()

    private var allData: List<CategoryItem> = listOf()

    /**
     * Any Header entries in items are dropped, so only the adapter's own header appears. An empty
     * items list still leaves one row, the header.
     */
    fun setData(items: List<CategoryItem>) {
        displayedData.clear()

        addHeader()
        displayedData.addAll(items.filter { it.type == CategoryType.Item })
        // This is a snapshot copy that includes the header row.
        allData = displayedData.toList()
        notifyDataSetChanged()
    }

    fun applyFilter(query: String) {
        allData = fullFilterData
        // Header entries are dropped, as addHeader puts the one header first. An item passes when
        // its title contains the query, ignoring case, so an empty query keeps every item.
        val filtered = fullFilterData.filter { it.type == CategoryType.Item && it.title.contains(query, ignoreCase = true) }
        displayedData.clear()
        addHeader()
        displayedData.addAll(filtered)
        notifyDataSetChanged()
    }

    /**
     * The header gets a click listener that does nothing, and -1L and null are passed positionally
     * after the named arguments.
     */
    private fun addHeader() {
        displayedData.add(
            CategoryItem(
                title = context.getString(R.string.choose_category),
                type = CategoryType.Header,
                action = View.OnClickListener {  },
                -1L,
                null
            )
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // This compares against the same ordinals getItemViewType returns. Any other value throws.
        if (viewType == CategoryType.Header.ordinal) {
            return PrimaryCategoryHeaderViewHolder(
                inflater.inflate(R.layout.view_holder_primary_category_header, parent, false)
            )
        } else if (viewType == CategoryType.Item.ordinal) {
            return PrimaryCategoryViewHolder(
                inflater.inflate(R.layout.view_holder_category_image_item, parent, false)
            )
        } else {
            throw Exception("Failed to create primary view holder")
        }
    }

    /**
     * For example, rows [Header, Item, Item] give types Header.ordinal, Item.ordinal,
     * Item.ordinal.
     */
    override fun getItemViewType(position: Int) = displayedData[position].type.ordinal

    override fun getItemCount(): Int = displayedData.size

    /**
     * Holders of any other class are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is PrimaryCategoryViewHolder) {
            holder.setData(displayedData[position])
        } else if (holder is PrimaryCategoryHeaderViewHolder) {
            holder.setData(displayedData[position])
        }
    }
}
