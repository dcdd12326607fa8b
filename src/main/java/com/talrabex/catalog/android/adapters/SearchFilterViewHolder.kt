package com.talrabex.catalog.android.adapters

import android.view.View

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R

class SearchFilterViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    val checkBox = v.findViewById<AppCompatCheckBox>(R.id.search_filter_check_box)
    val title = v.findViewById<AppCompatTextView>(R.id.search_filter_text)

    fun setData(data: SearchFilterData) {
        title.text = data.categoryData.name
        // State is set after the earlier row's listener is removed and before this row's listener
        // is attached, so no onCheck is called for the initial value.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = data.startValue
        checkBox.setOnCheckedChangeListener(data.onCheck)
    }

    /**
     * The listener stays attached, so onCheck fires if the state actually changes.
     */
    fun setCheckbox(isChecked: Boolean) {
        checkBox.isChecked = isChecked
    }

}
