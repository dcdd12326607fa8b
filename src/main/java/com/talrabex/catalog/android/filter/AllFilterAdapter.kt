/*
 * Shows one filter's values as a checkbox list whose first row is "All", and mirrors every check
 * and uncheck into the shared FilterViewModel's selected filters. It keeps two lists: allData, the
 * full list captured on the first setData call, and filters, the rows now shown, which a search
 * may narrow. A row or checkbox tap flips the value's isSelected flag, then adds or removes the
 * matching SelectedFilter. Tapping "All" selects or clears every value at once. setData must run
 * before binding so that filterKey and filterName are filled in.
 */
package com.talrabex.catalog.android.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.R

class AllFilterAdapter(val viewModel: FilterViewModel, val context: Context) : RecyclerView.Adapter<FilterViewHolder>() {

    /**
     * Rows now displayed: either a search result from addSearchFilter or the list from setData or
     * removeSearchFilters.
     */
    private var filters: List<FilterValue> = emptyList()
    /**
     * Assigned only while it is still empty, so later setData calls keep the first list, and
     * removeSearchFilters restores that list.
     */
    private var allData: List<FilterValue> = emptyList()

    /**
     * Together with filterKey, copied into every SelectedFilter this adapter builds; both are
     * blank until setData runs.
     */
    private var filterName = ""
    private var filterKey = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_filter_child, parent, false)
        return FilterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filters.size
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        with(holder.itemView) {
            val checkBox = findViewById<AppCompatCheckBox>(R.id.filter_checkbox)
            val filterValue = filters[position]
            holder.setData(filterValue)

            // Holds the same four fields that getSelectedFilter builds, so the view model sees the
            // same selection whether one value or "All" was tapped.
            val selectedFilter = SelectedFilter(filterKey, filterName, filterValue.value, filterValue.name)

            holder.itemView.setOnClickListener {
                //Tapping the row toggles the checkbox
                checkBox.isChecked = !filterValue.isSelected
                handleSelectedFilter(position, checkBox.isChecked, filterValue, selectedFilter)
            }
            checkBox.setOnClickListener {
                handleSelectedFilter(position, checkBox.isChecked, filterValue, selectedFilter)
            }
        }
    }

    /**
     * The flag is flipped first whatever isChecked says. The "All" row is recognised only at
     * position 0 with the localized "All" name. Example: checking it marks every row in both lists
     * selected and adds each other shown value not already chosen; unchecking it clears every flag
     * and removes each shown value.
     */
    internal fun handleSelectedFilter(position: Int, isChecked: Boolean, filterValue: FilterValue, selectedFilter: SelectedFilter) {
        filterValue.isSelected = !filterValue.isSelected

        if (position == 0 && filterValue.name == context.getString(R.string.all)) {
            if (isChecked) {
                setSelectedFilterValue(true)
                addAllFilterValues()
            } else if (!isChecked) {
                setSelectedFilterValue(false)
                removeAllFilterValues()
            }
        } else if (isChecked) {
            viewModel.addSelectedFilter(selectedFilter)
        } else if (!isChecked) {
            viewModel.removeSelectedFilter(selectedFilter)
            // Unchecking any single value also unchecks the "All" row, looked up in the full list
            // as a search may hide it.
            allData.find { it.name == context.getString(R.string.all) }?.isSelected = false
        }
        // A full refresh is used because one tap on "All" can change every row.
        notifyDataSetChanged()
    }

    private fun getSelectedFilter(filterValue: FilterValue): SelectedFilter {
        return SelectedFilter(filterKey, filterName, filterValue.value, filterValue.name)
    }

    /**
     * Walks the shown list, not allData, and skips the "All" row itself.
     */
    private fun addAllFilterValues() {
        filters.forEach { filterValue ->
            if (filterValue.name != context.getString(R.string.all)) {
                val selectedFilter = getSelectedFilter(filterValue)
                // Adds only when the current selections are null or empty or lack this entry, so
                // nothing is added twice.
                if (viewModel.selectedFilters.value.isNullOrEmpty() || !viewModel.selectedFilters.value!!.contains(selectedFilter)) {
                    viewModel.addSelectedFilter(selectedFilter)
                }
            }
        }
    }

    /**
     * Goes through every shown row, the "All" row included, and asks the view model to remove each
     * one.
     */
    private fun removeAllFilterValues() {
        filters.forEach { filterValue ->
            viewModel.removeSelectedFilter(getSelectedFilter(filterValue))
        }
    }

    /**
     * Both lists are updated so that rows hidden by a search show the same state when the full
     * list comes back.
     */
    private fun setSelectedFilterValue(isChecked: Boolean) {
        filters.forEach { filterValue ->
            filterValue.isSelected = isChecked
        }
        allData.forEach { filterValue ->
            filterValue.isSelected = isChecked
        }
    }

    fun removeSearchFilters() {
        filters = allData
        notifyDataSetChanged()
    }

    /**
     * Shows the given list as is; isSelected flags live on the FilterValue objects, so checks made
     * here show up in allData too.
     */
    fun addSearchFilter(filters: List<FilterValue>) {
        this.filters = filters
        notifyDataSetChanged()
    }

    fun setData(filter: Filter) {
        if (allData.isEmpty()) {
            allData = filter.values
        }
        filters = filter.values
        filterName = filter.name
        filterKey = filter.key
        notifyDataSetChanged()
    }
}
