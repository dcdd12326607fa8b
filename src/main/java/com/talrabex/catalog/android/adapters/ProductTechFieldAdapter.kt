/*
 * Shows product technical fields as header and item rows, picking each row's layout by its
 * ProductTechFieldType. Assigning items replaces the list and refreshes all rows. getItemViewType
 * returns the type's ordinal, and onCreateViewHolder maps that ordinal back to a layout. Both
 * kinds of row use ProductTechFieldViewHolder, which receives the adapter's context rather than
 * the parent's.
 */
package com.talrabex.catalog.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class ProductTechFieldAdapter(
    var context: Context
) : RecyclerView.Adapter<ProductTechFieldViewHolder>() {

    var items: List<ProductTechFieldData> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductTechFieldViewHolder {

        // Any ordinal other than Header or Item throws.
        val layout = when (viewType) {
            ProductTechFieldType.Header.ordinal -> {
                R.layout.view_holder_tech_field_header
            }
            ProductTechFieldType.Item.ordinal -> {
                R.layout.view_holder_tech_field
            }
            else -> throw Exception("Unexpected type")
        }

        val inflater = LayoutInflater.from(parent.context)
        holder@ run {
            return ProductTechFieldViewHolder(
                context,
                inflater.inflate(layout, parent, false)
            )
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ProductTechFieldViewHolder, position: Int) {
        val item = items[position]
        holder.setData(item)
    }

    /**
     * For example, a Header row returns Header.ordinal, which selects
     * view_holder_tech_field_header in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].productTechFieldType.ordinal
    }
}
