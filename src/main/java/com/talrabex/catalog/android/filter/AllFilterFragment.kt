/*
 * Screen for a single filter. It lists the filter's values under an extra "All" row and offers a
 * collapsible search box and a button that shows how many filters are selected. setupView prepends
 * "All" to filter.values and gives the list to AllFilterAdapter, which writes selections into the
 * FilterViewModel shared across the activity. The selectedFilters observer relabels the button,
 * and the search text narrows the adapter's rows. The apply button navigates back. onDestroy takes
 * the "All" row out again, sets updateAdapter, and restores the parent toolbar.
 */
package com.talrabex.catalog.android.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.extensions.enableButton
import com.talrabex.catalog.android.extensions.hideKeyboard

class AllFilterFragment() : FilterMenuFragment() {

    /**
     * The filter goes into the arguments, so a fragment that the system recreates (after a
     * rotation, say) through the no-argument constructor still has it.
     */
    constructor(filter: Filter) : this() {
        arguments = Bundle().apply { putSerializable("filter", filter) }
    }

    /**
     * Read from the arguments each time it is used; requireArguments throws if no filter was ever
     * supplied.
     */
    val filter: Filter get() = requireArguments().getSerializable("filter") as Filter

    private lateinit var filterButton: AppCompatButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: FilterViewModel
    private lateinit var searchView: SearchView
    private lateinit var searchViewContainer: RelativeLayout
    private lateinit var adapter: AllFilterAdapter

    /**
     * Full layout height of the search container, saved before it is collapsed to 1 pixel; the
     * open and close animations use it.
     */
    private var searchViewHeight: Int = 0

    private var removeFilters = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.all_filter_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // setupView must run first: the observers and the search callbacks use the viewModel,
        // adapter and button that it creates.
        setupView(view)
        setupObservers()
        setupSearchView(view)
    }

    override fun onResume() {
        super.onResume()
        setCustomToolbar(filter.name, MenuButton.Search)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the "All" row that setupView put at index 0.
        filter.values.removeAt(0)
        viewModel.updateAdapter.value = true
        closeSearchField()
        setCustomToolbar(getString(R.string.filter), MenuButton.Clear)
    }

    private fun setupView(view: View) {
        // Scoped to the activity, so this fragment shares the selection state with others in the
        // same activity.
        viewModel = ViewModelProviders.of(requireActivity()).get(FilterViewModel::class.java)

        val context = requireContext()
        adapter = AllFilterAdapter(viewModel, context)
        val all = FilterValue(name = getString(R.string.all), value = getString(R.string.all), isSelected = false)

        // Assumes values is non-empty, since first() throws on an empty list; the check avoids
        // adding a second "All" when the view is created again with it already in place.
        if (filter.values.first().value != all.value) {
            filter.values.add(0, all)
        }
        adapter.setData(filter)
        recyclerView = view.findViewById(R.id.all_filters_recycler)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        filterButton = view.findViewById(R.id.apply_filter_button)
        val buttonDisabled = requireContext().getString(R.string.filter)
        // The button starts disabled with the filter label until the observer first reports the
        // selections.
        filterButton.enableButton(false, buttonDisabled)
        filterButton.setOnClickListener {
            removeFilters = false
            activity?.onBackPressed()
        }
    }

    private fun setupSearchView(view: View) {
        searchViewContainer = view.findViewById(R.id.search_view_container)
        // The container is collapsed to 1 pixel rather than 0 so the search view stays laid out;
        // openSearchFiled animates it back to this height.
        searchViewHeight = searchViewContainer.layoutParams.height
        searchViewContainer.layoutParams.height = 1
        searchView = searchViewContainer.findViewById(R.id.search_view)
        searchView.queryHint = getString(R.string.search)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(textChange: String?): Boolean {
                // A null query is ignored, and an empty one restores the full list through
                // filterArray.
                textChange?.run {
                    filterArray(textChange)
                }
                return true
            }

            override fun onQueryTextSubmit(textSubmit: String?): Boolean {
                return false
            }
        })
    }

    /**
     * Case-insensitive substring match on the value name, so "ab" keeps "Abc" and "Slab". The
     * "All" row is tested like any other value.
     */
    private fun filterArray(text: String) {
        if (text != "") {
            val filteredList: MutableList<FilterValue> = mutableListOf()
            filter.values.forEach { filterValue ->
                if (filterValue.name.contains(text, true)) {
                    filteredList.add(filterValue)
                }
                adapter.addSearchFilter(filteredList)
            }
        } else {
            adapter.removeSearchFilters()
        }
    }

    private fun setupObservers() {
        viewModel.selectedFilters.observe(this, Observer {
            it?.run {
                val newList = it.toMutableList()
                // Category selections are left out of the count. Example: category, color red and
                // size M gives 2, so the button is enabled with the "2" label.
                newList.removeAll { it.key == "category" }
                if (newList.isNotEmpty()) {
                    val count = newList.size.toString()
                    val buttonTitle = requireContext().getString(R.string.filter_button_amount, count)
                    filterButton.enableButton(true, buttonTitle)
                } else {
                    val buttonTitle = requireContext().getString(R.string.apply)
                    filterButton.enableButton(false, buttonTitle)
                }
            }
        })
    }

    override fun openSearchFiled() {
        setMenuButton(MenuButton.Close)
        // Starts from the current height, which may sit between the two sizes if an animation is
        // in progress.
        animateView(searchViewContainer, searchViewContainer.layoutParams.height, searchViewHeight)
    }

    override fun closeSearchField() {
        setMenuButton(MenuButton.Search)
        animateView(searchViewContainer, searchViewHeight, 1)
        view?.run {
            hideKeyboard(this)
        }
        // Clearing the query and focus resets the search, and setData then shows filter.values
        // again; allData stays as first captured.
        searchView.setQuery("", false)
        searchView.clearFocus()
        adapter.setData(filter)
    }
}
