/*
 * Binds one store filter row to its view. Header rows show only a smaller, semibold, non-clickable
 * title. City and store rows show the icon and an optional distance, and run the row's click
 * listener. The three child views are looked up once when the holder is created, and each bind
 * keeps the latest data.
 */
package com.talrabex.catalog.android.adapters

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class StoreFilterItemViewHolder (view: View, val parent: Context) : RecyclerView.ViewHolder(view) {
  private val title: AppCompatTextView = view.findViewById(R.id.store_filter_item_title)
  private val distance: AppCompatTextView = view.findViewById(R.id.store_filter_item_distance)
  private val icon: AppCompatImageView = view.findViewById(R.id.store_filter_item_icon)

  private var itemData: StoreFilterItemData? = null

  /**
   * The item branch undoes the header's icon, size and style, as a recycled holder may have shown
   * the header before.
   */
  fun setData(data: StoreFilterItemData) {
    itemData = data
    title.text = data.title

    when (data.itemType) {
      StoreFilterItemType.Header -> {
        // A header row cannot be tapped; for other rows, setOnClickListener makes the row
        // clickable again.
        itemView.isClickable = false
        distance.visibility = View.GONE
        icon.visibility = View.GONE
        title.textSize = 14f
        // Before API 23, setTextAppearance needs a Context, so the constructor's parent is passed
        // in.
        if (Build.VERSION.SDK_INT < 23) {
          @Suppress("DEPRECATION")
          title.setTextAppearance(parent, R.style.LunaTextSemiBold)
        } else {
          title.setTextAppearance(R.style.LunaTextSemiBold)
        }
      }
      else -> {
        itemData = data
        icon.visibility = View.VISIBLE
        title.textSize = 16f
        title.typeface = Typeface.DEFAULT
        itemView.setOnClickListener(data.onClick)
        val distance = data.distance
        // A null or empty distance hides the label, and clearing its text stops a recycled row
        // from keeping an old value.
        if (distance.isNullOrEmpty()) {
          this.distance.visibility = View.GONE
          this.distance.text = ""
        } else {
          this.distance.visibility = View.VISIBLE
          this.distance.text = distance
        }
      }
    }
  }
}
