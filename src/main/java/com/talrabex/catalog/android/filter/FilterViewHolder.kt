/*
 * Holds one filter value row and binds it: setData shows the value's name and sets the checkbox
 * from its selection flag. Both views are looked up once, when the holder is built.
 */
package com.talrabex.catalog.android.filter

import android.view.View
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.R

class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val name: AppCompatTextView = view.findViewById(R.id.filter_child)
    val checkBox: CheckBox = view.findViewById(R.id.filter_checkbox)

    fun setData(filterChild: FilterValue) {
        name.text = filterChild.name
        checkBox.isChecked = filterChild.isSelected
    }
}
