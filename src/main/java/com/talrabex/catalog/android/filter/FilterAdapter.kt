/*
 * Supplies an ExpandableListView with filter groups and their values, drawing a header for each
 * group and up to three value rows, plus a show-all row when a group has four or more values.
 * setFilterData stores the list, re-expands groups marked selected or keyed "brand", then
 * refreshes the list. Toggling a value flips that value's isSelected and adds or removes a
 * matching SelectedFilter in viewModel. The show-all row swaps filterFragment for an
 * AllFilterFragment through MainActivity's child fragment manager. A group's isSelected tracks
 * whether it is expanded, which links getGroupView to setFilterData.
 */
package com.talrabex.catalog.android.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity

class FilterAdapter(var context: Context, var viewModel: FilterViewModel, var filterFragment: FilterFragment) : BaseExpandableListAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Empty until setFilterData supplies groups; every group and child lookup indexes into this
     * list by position.
     */
    private var filters = emptyList<Filter>()

    override fun getGroup(groupPosition: Int): Any {
        return filters[groupPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {

        val view = convertView ?: inflater.inflate(R.layout.view_holder_filter_parent, null)

        val textView = view.findViewById<AppCompatTextView>(R.id.filter_parent)
        val arrow = view.findViewById<AppCompatImageView>(R.id.filter_arrow)

        val item = getGroup(groupPosition) as Filter
        textView.text = item.name

        // Each draw copies the expansion state into the group's isSelected, so setFilterData can
        // re-expand the same groups after a reload.
        if (isExpanded) {

            item.isSelected = true
            arrow.setBackgroundResource(R.drawable.icon_collaps)

        } else {

            item.isSelected = false
            arrow.setBackgroundResource(R.drawable.icon_expand)
        }

        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getChildrenCount(groupPosition: Int): Int {

        // Example: 2 values give 2 rows, 7 values give 4 rows (three values and the show-all row),
        // and an empty group gives 0.
        val count = filters[groupPosition].values.size

        // Up to three values are shown directly; larger groups show three values plus a "show all" row
        return if (count in 1..3) count else if (count >= 4) 4 else 0

    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {

        return filters[groupPosition].values[childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {


        // The row count picks the layout: 1 to 3 means every row is a value row, and 4 means the
        // last row is the show-all button.
        val selectedCount = getChildrenCount(groupPosition)

        if (selectedCount == 0) {

            val emptyView = inflater.inflate(R.layout.view_holder_filter_child, null)

            val textView = emptyView.findViewById<AppCompatTextView>(R.id.filter_child)
            val checkBox = emptyView.findViewById<CheckBox>(R.id.filter_checkbox)

            textView.visibility = View.GONE
            checkBox.visibility = View.GONE


            return convertView!!

        } else if (selectedCount in 1..3) {

            val view = inflater.inflate(R.layout.view_holder_filter_child, null)

            val textView = view.findViewById<AppCompatTextView>(R.id.filter_child)
            val checkBox = view.findViewById<CheckBox>(R.id.filter_checkbox)

            textView.visibility = View.VISIBLE
            checkBox.visibility = View.VISIBLE

            // The SelectedFilter is built from the group's key and name plus the value's value and
            // name, so add and remove calls in viewModel receive matching data.
            val item = getChild(groupPosition, childPosition) as FilterValue
            textView.text = item.name
            checkBox.isChecked = item.isSelected

            val parent = getGroup(groupPosition) as Filter
            val selectedFilter = SelectedFilter(parent.key, parent.name, item.value, item.name)

            // The checkbox has already toggled itself when this listener runs, so isChecked is the
            // new state.
            checkBox.setOnClickListener {

                handleSelectedFilter(checkBox.isChecked, selectedFilter, item)
            }

            // A tap on the row sets the checkbox to the opposite of the stored state before the
            // shared handler runs, so it ends in the same state as a direct checkbox tap.
            view.setOnClickListener {

                checkBox.isChecked = !item.isSelected
                handleSelectedFilter(checkBox.isChecked, selectedFilter, item)
            }

            return view

        } else {

            // With four rows, childPosition 3 is the last and becomes the show-all button; rows 0
            // to 2 show the first three values.
            return if (isLastChild) {

                val showAllView = inflater.inflate(R.layout.view_holder_filter_show_all, null)

                val showAll = showAllView.findViewById<AppCompatButton>(R.id.show_all_button)

                showAll.setOnClickListener {
                    // The whole group is passed, not only the three values shown here.
                    displayAllFilters(filters[groupPosition])
                }

                showAllView

            } else {

                val view = inflater.inflate(R.layout.view_holder_filter_child, null)

                val textView = view.findViewById<AppCompatTextView>(R.id.filter_child)
                val checkBox = view.findViewById<CheckBox>(R.id.filter_checkbox)

                textView.visibility = View.VISIBLE
                checkBox.visibility = View.VISIBLE

                val item = getChild(groupPosition, childPosition) as FilterValue
                textView.text = item.name
                checkBox.isChecked = item.isSelected

                val parent = getGroup(groupPosition) as Filter
                val selectedFilter = SelectedFilter(parent.key, parent.name, item.value, item.name)

                checkBox.setOnClickListener {

                    handleSelectedFilter(checkBox.isChecked, selectedFilter, item)
                }

                view.setOnClickListener {

                    checkBox.isChecked = !item.isSelected
                    handleSelectedFilter(checkBox.isChecked, selectedFilter, item)
                }

                view
            }
        }
    }

    override fun getGroupCount(): Int {
        return filters.size
    }

    /**
     * Always flips the stored flag, then adds to or removes from viewModel based on the checkbox
     * state; both click paths leave the flag and the checkbox in agreement.
     */
    private fun handleSelectedFilter(isChecked: Boolean, selectedFilter: SelectedFilter, child: FilterValue) {

        child.isSelected = !child.isSelected

        if (isChecked) {

            viewModel.addSelectedFilter(selectedFilter)

        } else if (!isChecked) {

            viewModel.removeSelectedFilter(selectedFilter)
        }
    }

    private fun displayAllFilters(filter: Filter) {

        val allFilters = AllFilterFragment(filter)

        (filterFragment.requireActivity() as MainActivity)
            .currentChildFragmentManager?.apply {
                // Replaces the container that holds filterFragment, found by its id, and adds the
                // step to the back stack so Back returns to the grouped list; nothing happens when
                // currentChildFragmentManager is null.
                beginTransaction().replace(filterFragment.id, allFilters).addToBackStack(allFilters.javaClass.simpleName).commit()
            }
    }

    fun setFilterData(filters: List<Filter>) {

        this.filters = filters

        // groupCount already reads the new list, so the loop covers each new group, expanding
        // those flagged selected and any keyed "brand" directly on filterFragment's
        // expandableListView.
        for (i in 0 until groupCount) {

            if (filters[i].isSelected || filters[i].key == "brand") {
                filterFragment.expandableListView.expandGroup(i)
            }
        }

        notifyDataSetChanged()
    }
}
