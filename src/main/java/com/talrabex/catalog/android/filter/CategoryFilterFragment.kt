/*
 * Shows one category filter's values in a list that a collapsible search field can narrow, and
 * sends a filter request for the chosen categories and search phrase. onViewCreated gets a
 * FilterViewModel scoped to the activity, so it is shared with FilterFragment. Its filters
 * LiveData fills the adapter only while filterLevel is SearchArticlesFilter, and selectedFilters
 * sets the button label. Pressing the button clears filters, shows a loading child fragment and,
 * on success, moves filterLevel on and swaps in FilterFragment.instance. searchPhrase must be
 * assigned before the button is pressed.
 */
package com.talrabex.catalog.android.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.extensions.displayAlert
import com.talrabex.catalog.android.extensions.enableButton
import com.talrabex.catalog.android.extensions.hideKeyboard
import com.talrabex.catalog.android.extensions.urlValidLength
import com.talrabex.catalog.android.fragments.LoadingFragment

class CategoryFilterFragment : FilterMenuFragment() {

    companion object {
        /**
         * A single lazily created instance is reused, so fields such as removeFilters and
         * searchPhrase keep their values from one showing to the next.
         */
        val instance: CategoryFilterFragment by lazy { CategoryFilterFragment() }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView
    private lateinit var searchViewContainer: RelativeLayout
    private lateinit var filterButton: AppCompatButton
    lateinit var filterFragment: FilterFragment
    private lateinit var adapter: AllFilterAdapter
    private var filters: Filter? = null
    private var filter: Filter? = null
    private var loadingFragment: LoadingFragment? = null
    internal lateinit var  viewModel: FilterViewModel
    /**
     * Holds the container height from the layout, saved before the container collapses, so
     * openSearchFiled can animate back to it.
     */
    private var searchViewHeight: Int = 0
    /**
     * This is lateinit, so reading it in validLength or in the button handler throws
     * UninitializedPropertyAccessException unless a caller has assigned it first.
     */
    lateinit var searchPhrase: String
    /**
     * Set false while a request is running, so onDestroy keeps the view model's filters for the
     * next fragment. It is set back to true in onDestroy and when a request fails.
     */
    internal var removeFilters = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragement_category_filter, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.hideKeyboard()
        setupView(view)
        setupSearchView(view)
        setupObservers()
    }

    override fun onResume() {
        super.onResume()
        setCustomToolbar(getString(R.string.categories), MenuButton.Search)
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.let {
            val mainActivity = it as MainActivity
            mainActivity.updateToolbar()
            mainActivity.setBottomNavigationVisibility(View.VISIBLE)
        }
        // Clears the shared selection when the user simply leaves. This is skipped only when the
        // button started a request.
        if (removeFilters) viewModel.removeAllFilters()
        removeFilters = true
        closeSearchField()
    }

    private fun setupView(view: View) {
        viewModel = ViewModelProviders.of(requireActivity()).get(FilterViewModel::class.java)
        // Must be set before setupObservers, because the filters observer ignores every value
        // unless the level is SearchArticlesFilter.
        viewModel.filterLevel.value = FilterLevel.SearchArticlesFilter
        adapter = AllFilterAdapter(viewModel, requireContext())
        recyclerView = view.findViewById(R.id.all_filters_recycler)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        filterButton = view.findViewById(R.id.category_filter_button)
        filterButton.enableButton(false, requireContext().getString(R.string.filter))
        filterFragment = FilterFragment.instance
        filterButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Nothing is requested while the request URL is over the length limit.
                if (!validLength()) return
                removeFilters = false
                // Emptied before the request. The observer skips null, and on success the level
                // changes first, so this list does not reload the result.
                viewModel.filters.value = null
                showLoading()
                // The first lambda handles errors. It shows an alert, restores removeFilters and
                // hides the loader. The trailing lambda handles success.
                viewModel.getFilters(this@CategoryFilterFragment.searchPhrase, viewModel.categoryIds, requireContext(), {
                    this@CategoryFilterFragment.displayAlert(getString(R.string.error), getString(R.string.error_getting_filter))
                    removeFilters = true
                    hideLoading()
                }) {
                    viewModel.filterLevel.value  = FilterLevel.AllSearchArticlesFilter
                    filterFragment.searchPhrase = searchPhrase
                    // swapEntireFragment also drops the "All" entry that the observer inserted at
                    // index 0.
                    swapEntireFragment(filterFragment)
                }
            }
        })
    }

    // 83 accounts for the fixed part of the request URL
    internal fun validLength(): Boolean = urlValidLength(83 + viewModel.categoryIds.length + searchPhrase.length)

    private fun setupSearchView(view: View) {
        searchViewContainer = view.findViewById(R.id.search_view_container)
        searchViewHeight = searchViewContainer.layoutParams.height
        // Collapsed search field
        searchViewContainer.layoutParams.height = 1
        searchView = searchViewContainer.findViewById(R.id.search_view)
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(textSubmit: String?): Boolean = false

            override fun onQueryTextChange(textChange: String?): Boolean {
                // A null query is ignored. An empty query goes to filterArray, which restores the
                // full list.
                textChange?.let { filterArray(it) }
                return true
            }
        })
    }

    /**
     * Matches values whose name contains the text, ignoring case. For example, "sh" keeps "Shoes"
     * and "Brush".
     */
    private fun filterArray(text: String) {
        if (text.isNotEmpty()) {
            val list: MutableList<FilterValue> = mutableListOf()
            filter?.values?.forEach {
                if (it.name.contains(text, true)) list.add(it)
                adapter.addSearchFilter(list)
            }
        } else {
            adapter.removeSearchFilters()
        }
    }

    internal fun showLoading() {
        filterButton.visibility = View.GONE
        // Only one loader exists at a time. A repeated call just hides the button again.
        if (loadingFragment != null) return
        loadingFragment = LoadingFragment()
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_filter_loading, loadingFragment!!).commit()
    }

    private fun hideLoading() {
        // Does nothing if no loader is shown, so the button's visibility stays as it is.
        loadingFragment?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
            loadingFragment = null
            filterButton.visibility = View.VISIBLE
        }
    }

    private fun setupObservers() {
        viewModel.filters.observe(this, object: Observer<List<Filter>> {
            override fun onChanged(filters: List<Filter>?) {
                val filterLevel: FilterLevel? = viewModel.filterLevel.value
                if (filters != null && filterLevel == FilterLevel.SearchArticlesFilter) {
                    // Only the first Filter in the delivered list is shown.
                    this@CategoryFilterFragment.filter = filters.first()
                    val allValue = FilterValue(requireContext().getString(R.string.all), requireContext().getString(R.string.all), false)
                    // Compares value strings, so "All" is not added twice when the same list
                    // arrives again.
                    if (this@CategoryFilterFragment.filter?.values?.first()?.value != allValue.value) {
                        this@CategoryFilterFragment.filter?.values?.let {
                            // Values are sorted by name before "All" is prepended. For example,
                            // [B, A] becomes [All, A, B].
                            if (it.size > 1) {
                                it.sortBy { it.name }
                            }
                        }
                        this@CategoryFilterFragment.filter?.values?.add(0, allValue)

                    }
                    adapter.setData(filters.first())
                    hideLoading()
                }
            }
        })

        viewModel.selectedFilters.observe(this, object: Observer<List<SelectedFilter>> {
            override fun onChanged(filters: List<SelectedFilter>?) {
                if (filters != null) {
                    // Enables the button with the selection count, so three selections put "3" in
                    // the label. An empty list disables it, and null leaves it unchanged.
                    if (filters.size != 0) {
                        val amount = filters.size.toString()
                        filterButton.enableButton(true, requireContext().getString(R.string.filter_button_amount, amount))
                    } else {
                        filterButton.enableButton(false, requireContext().getString(R.string.filter_button))
                    }
                }
            }
        })
    }

    override fun openSearchFiled() {
        setMenuButton(MenuButton.Close)
        // Grows from the current height to the saved searchViewHeight.
        animateView(searchViewContainer, searchViewContainer.layoutParams.height, searchViewHeight)
    }

    override fun closeSearchField()  {
        setMenuButton(MenuButton.Search)
        // Shrinks back to the same one-pixel height that setupSearchView set.
        animateView(searchViewContainer, searchViewHeight, 1)
        view?.hideKeyboard()
        // Setting an empty query fires onQueryTextChange with "", which removes the adapter's
        // search filters.
        searchView.setQuery("", false)
        searchView.clearFocus()
    }

    fun swapEntireFragment(fragment: Fragment) {
        // Adds the transaction to the back stack under the fragment's simple class name, so
        // pressing back returns to this list.
        setCurrentFragment(fragment)
        childFragmentManager.beginTransaction()
            .replace(R.id.category_filter_container, fragment)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
        // Removes index 0, the "All" value the observer inserted, so the shared filter is left
        // without it. The check at the observer then adds it again on the next delivery.
        filter?.values?.removeAt(0)
    }
}
