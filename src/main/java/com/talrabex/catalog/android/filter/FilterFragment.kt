/*
 * Shows the available filters and their values in an expandable list and runs the search once the
 * user applies them. Filter data comes from the shared FilterViewModel and fills FilterAdapter.
 * Each emission hides the loading view and updates the apply button's label. On apply, the current
 * filter level chooses between a full phrase search and a category article fetch. A successful
 * result pops back and sets removeFilters to false, so onDestroy keeps the applied filters instead
 * of clearing them.
 */
package com.talrabex.catalog.android.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.extensions.displayAlert
import com.talrabex.catalog.android.extensions.enableButton
import com.talrabex.catalog.android.extensions.hideKeyboard
import com.talrabex.catalog.android.extensions.urlValidLength
import com.talrabex.catalog.android.fragments.LoadingFragment
import com.talrabex.catalog.android.fragments.search.SearchViewModel
import com.talrabex.catalog.android.viewmodels.ArticlesViewModel

/**
 * Fragment with list of available filters and filter values
 */
class FilterFragment : FilterMenuFragment() {

    private lateinit var filterButton: AppCompatButton
    private lateinit var adapter: FilterAdapter
    private lateinit var categoryFilterFragment: CategoryFilterFragment
    private var loadingFragment: LoadingFragment? = null

    /**
     * When true, onDestroy clears every filter. Only the success callbacks set it to false.
     */
    private var removeFilters: Boolean = true

    /** Setup ViewModels*/
    private lateinit var viewModel: FilterViewModel
    private lateinit var searchViewModel: SearchViewModel
    private lateinit var articlesViewModel: ArticlesViewModel

    /** Setup Search Phrase */
    lateinit var searchPhrase: String
    /** Setup List View */
    lateinit var expandableListView: ExpandableListView

    companion object {
        /**
         * One FilterFragment is created lazily on first access and then reused, so its fields
         * carry over between uses.
         */
        val instance by lazy { FilterFragment() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.filter_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        hideKeyboard(view)
        setupView(view)
        setupObservers()
    }

    override fun onResume() {
        super.onResume()
        setCustomToolbar(getString(R.string.filter), MenuButton.Clear)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Filters survive only when a search or category fetch has succeeded.
        if (removeFilters) viewModel.removeAllFilters()
        activity?.let {
            val mainActivity = (it as MainActivity)
            mainActivity.updateToolbar()
            mainActivity.setBottomNavigationVisibility(View.VISIBLE)
        }
        //Reset remove filter flag
        removeFilters = true
    }

    private fun setupView(view: View) {
        filterButton = view.findViewById(R.id.apply_filter_button)
        // filterButton must already be assigned because showLoading hides it. The loading view
        // stays up until the filters observer receives data.
        showLoading()
        // All three view models are scoped to the activity, so this fragment shares their state
        // with other screens.
        viewModel = ViewModelProviders.of(requireActivity()).get(FilterViewModel::class.java)
        searchViewModel = ViewModelProviders.of(requireActivity()).get(SearchViewModel::class.java)
        articlesViewModel = ViewModelProviders.of(requireActivity()).get(ArticlesViewModel::class.java)
        categoryFilterFragment = CategoryFilterFragment.instance
        expandableListView = view.findViewById(R.id.filter_list)

        adapter = FilterAdapter(requireContext(), viewModel, this)
        expandableListView.setAdapter(adapter)

        // The button stays disabled until the selectedFilters observer reports at least one
        // non-category filter.
        filterButton.enableButton(false, requireContext().getString(R.string.apply))
        filterButton.setOnClickListener {
            // Nothing is searched while the request URL is over the length limit.
            if (!validLength()) return@setOnClickListener
            showLoading()
            // CategoryArticlesFilter takes the category fetch path. Every other level runs a full
            // search using the phrase and the applied filter string.
            if (viewModel.filterLevel.value == FilterLevel.CategoryArticlesFilter) {
                handleFilterFromCategoryNavigation()
            } else
                searchViewModel.fullSearch(
                    searchPhrase, requireContext(), 1, viewModel.appliedFilterString,
                    {
                        displayAlert(
                            getString(R.string.error),
                            getString(R.string.search_failed)
                        )
                        // The failure callback hides the loading view on the UI thread so the
                        // button reappears and the user can retry.
                        activity?.runOnUiThread { hideLoading() }
                    },
                    {
                        activity?.let {
                            // On success the screen is popped. removeFilters is set to false so
                            // the filters just used are kept, and the fullSearch flag is reset.
                            it.onBackPressed()
                            removeFilters = false
                            searchViewModel.fullSearch.value = false
                        }
                    }
                )
        }
    }

    /**
     * Checks if the built url length is valid.
     */
    internal fun validLength(): Boolean {
        // A fixed 104 is added to the filter string length and then the phrase length. For
        // example, a filter string of 20 characters and a phrase of 10 gives urlValidLength(134).
        val urlLength = 104 + viewModel.appliedFilterString.length
        return urlValidLength(urlLength + searchPhrase.length)
    }

    private fun showError(text: Int) {
        activity?.runOnUiThread {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }

    internal fun showLoading() {
        // The button is hidden on every call, even when a loading view already exists.
        filterButton.visibility = View.GONE
        // This guard stops a second LoadingFragment from being stacked over the first.
        if (loadingFragment != null) return
        loadingFragment = LoadingFragment()
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_filter_loading, loadingFragment!!)
            .commit()
    }

    private fun hideLoading() {
        // If no loading view is showing, nothing happens and the button's visibility stays
        // unchanged.
        loadingFragment?.let {
            childFragmentManager.beginTransaction()
                .remove(it)
                .commit()
            loadingFragment = null

            filterButton.visibility = View.VISIBLE
        }
    }

    private fun setupObservers() {
        viewModel.filters.observe(viewLifecycleOwner, Observer { filterData ->
            filterData?.let {
                adapter.setFilterData(filterData)
                hideLoading()
            }
        })

        // The adapter is redrawn on every emission. Only a true value reloads it with the current
        // filter data.
        viewModel.clearFilters.observe(viewLifecycleOwner, Observer<Boolean> { cleared ->
            adapter.notifyDataSetChanged()
            if (cleared) viewModel.filters.value?.let {
                adapter.setFilterData(it)
            }
        })

        viewModel.selectedFilters.observe(viewLifecycleOwner, Observer<List<SelectedFilter>> {
            it?.let {
                val nonCategoryFilters: MutableList<SelectedFilter> =  it.toMutableList()
                // Category selections never count toward the apply button's number.
                nonCategoryFilters.removeAll { filter -> filter.key == "category" }

                if(nonCategoryFilters.count() != 0) {
                    var distinctFilters: MutableList<SelectedFilter> = ArrayList()
                    val names = HashSet<Any>()

                    // Filters are counted once per valueName, even when the keys differ. For
                    // example, color:red, color:red and size:M give two distinct names, so the
                    // label shows 2.
                    for (filter in nonCategoryFilters) {
                        if (names.add(filter.valueName)) {
                            distinctFilters.add(filter)
                        }
                    }

                    val count = distinctFilters.count().toString()
                    filterButton.enableButton(
                        true,
                        requireContext().getString(R.string.apply_filter, count)
                    )
                } else
                    filterButton.enableButton(false, requireContext().getString(R.string.apply))
            }
        })

        viewModel.updateAdapter.observe(viewLifecycleOwner, Observer<Boolean> { update ->
            if(update) adapter.notifyDataSetChanged()
        })
    }

    internal fun handleFilterFromCategoryNavigation() {
        // When called from the apply button the loading view already exists, so only the button is
        // hidden again.
        showLoading()
        // The fetch runs only when a main category id is set.
        articlesViewModel.mainCategoryId.value?.let {
            articlesViewModel.getArticlesFromCategoriesSearch (
                it, viewModel.appliedFilterString, 1, requireContext(),
                {
                    showError(R.string.search_failed)
                    activity?.runOnUiThread { hideLoading() }
                },
                {
                    activity?.let {
                        it.onBackPressed()
                        removeFilters = false
                        hideLoading()
                    }
                }
            )
        }
    }
}
