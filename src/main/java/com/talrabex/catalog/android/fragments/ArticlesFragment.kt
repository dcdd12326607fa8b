/*
 * Shows the articles of one category as a paged list with search and filtering, inside a parent
 * fragment. Articles and filters live in two activity-scoped view models, so other fragments share
 * them. Changing the search phrase, clearing the filters or emptying the filter list reloads page
 * 1 through getArticles. Scrolling to the bottom asks for the next page. The filter button first
 * loads filters when none exist, then swaps this fragment for the filter screen in the parent's
 * container, which keeps this fragment's shared state alive.
 */
package com.talrabex.catalog.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.adapters.ArticleListItemData
import com.talrabex.catalog.android.adapters.ArticlesListAdapter
import com.talrabex.catalog.android.extensions.displayAlert
import com.talrabex.catalog.android.extensions.showError
import com.talrabex.catalog.android.filter.FilterFragment
import com.talrabex.catalog.android.filter.FilterLevel
import com.talrabex.catalog.android.filter.FilterViewModel
import com.talrabex.catalog.android.utils.Logging
import com.talrabex.catalog.android.viewmodels.ArticlesViewModel

class ArticlesFragment : Fragment() {

    companion object {
        /**
         * The title and category travel in the arguments, so a fragment that the fragment manager
         * restores (after the activity is recreated) has them too. The keys match the ones read
         * below.
         */
        fun withCategory(categoryTitle: String, mainCategoryId: String): ArticlesFragment = ArticlesFragment().apply {
            arguments = Bundle().apply {
                putString("categoryTitle", categoryTitle)
                putString("mainCategoryId", mainCategoryId)
            }
        }
    }

    /**
     * Read from the arguments on each access, giving an empty string when the key is missing;
     * requireArguments throws if the fragment was created without arguments.
     */
    private val categoryTitle: String
        get() = requireArguments().getString("categoryTitle") ?: ""
    private val mainCategoryId: String
        get() = requireArguments().getString("mainCategoryId") ?: ""

    private lateinit var articlesViewModel: ArticlesViewModel
    private lateinit var filterViewModel: FilterViewModel

    private lateinit var articlesAdapter: ArticlesListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView
    private lateinit var filterButton: AppCompatButton
    /**
     * When true, onDestroy wipes the shared filters and articles. onFilterButtonClicked sets it to
     * false while it runs and back to true at its end.
     */
    private var removeFilters = true

    private lateinit var clearFilterContainer: ViewGroup
    private lateinit var clearFilterText: AppCompatTextView
    private lateinit var clearFilterButton: AppCompatImageButton

    /**
     * The last page loaded. bottomReached asks for page + 1 and advances this only in the second
     * callback, the one used when loading succeeds; getArticles sets it back to 1 when its page 1
     * loads.
     */
    private var page = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View? {

        return inflater.inflate(R.layout.fragment_article_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViewModel()
        setupView(view)
        setupSearchView(view)
        // The title is kept in the shared view model. The list is hidden and the progress bar
        // shown only when this differs from the category title.
        // Done before the observers start, so articles that arrive first are not hidden again.
        if (articlesViewModel.title.value != categoryTitle) {
            articlesViewModel.title.value = categoryTitle
            showViews(false)
        }
        setupObservers()
    }

    override fun onResume() {
        super.onResume()

        // Hosting requires MainActivity; any other activity makes this cast throw.
        activity?.let {
            val mainActivity = it as MainActivity
            // Removes custom views left by other screens before the category title is set.
            mainActivity.toolbar.removeAllViews()
            mainActivity.updateToolbar(false)
            mainActivity.toolbar.title = categoryTitle
            mainActivity.setBottomNavigationVisibility(View.VISIBLE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing the shared state makes the next category start with no filters. Setting
        // allArticles to null is ignored by the articles observer, so nothing is drawn from it.
        if (removeFilters) {
            filterViewModel.removeAllFilters()
            articlesViewModel.allArticles.value = null
        }
        // Reset so that a later destroy clears the state again.
        removeFilters = true
    }

    ////////////////////////////////////////////
    // Setup
    ////////////////////////////////////////////
    private fun setupViewModel() {
        // Both view models are scoped to the activity and shared with other fragments. The parent
        // must exist, so this fragment only works nested in another fragment.
        articlesViewModel = ViewModelProviders.of(requireActivity()).get(ArticlesViewModel::class.java).also {
            it.parent = parentFragment ?: throw Exception("Expected parent fragment")
        }
        filterViewModel = ViewModelProviders.of(requireActivity()).get(FilterViewModel::class.java)
    }

    private fun setupView(view: View) {
        clearFilterText = view.findViewById(R.id.clear_filter_text)
        clearFilterContainer = view.findViewById(R.id.clear_filter_container)

        clearFilterButton = view.findViewById<AppCompatImageButton?>(R.id.clear_filter_button).also {
            it.setOnClickListener {
                // Clearing the filters reloads page 1 with an empty applied filter string.
                filterViewModel.removeAllFilters()
                getArticles()
            }
        }

        filterButton = view.findViewById<AppCompatButton>(R.id.articles_filter_button).also {
            it.setOnClickListener {
                onFilterButtonClicked()
            }
        }

        recyclerView = view.findViewById<RecyclerView?>(R.id.fragment_articles_list).also {
            articlesAdapter = ArticlesListAdapter(requireContext())
            it.adapter = articlesAdapter
        }

        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Direction 1 means downward. This also fires when the list is too short to
                // scroll, so a short first page can ask for page 2.
                if (!recyclerView.canScrollVertically(1)) {
                    bottomReached()
                }
            }
        })
    }

    private fun setupSearchView(view: View) {
        searchView = view.findViewById(R.id.fragment_articles_search)
        // Starts with an empty query, without submitting it.
        searchView.setQuery("", false)

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(textSubmit: String?) : Boolean {
                textSubmit?.let {
                    setSearchPhrase(it)
                }
                return true
            }

            // Each keystroke sets the phrase; the searchPhrase observer then reloads page 1, so
            // typing causes one request per change.
            override fun onQueryTextChange(textChange: String?) : Boolean {
                textChange?.let {
                    setSearchPhrase(it)
                }
                return true
            }
        })

        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                Logging.event(Logging.SEARCH_PRODUCT, requireContext())
            }
        }
    }

    private fun setupObservers() {
        // Filter applied observer for visuals
        filterViewModel.selectedFilters.observe(viewLifecycleOwner) { selectedFilters ->
            selectedFilters?.let {
                // The clear-filter bar shows only while at least one filter is selected; a null
                // list leaves it unchanged.
                clearFilterContainer.visibility =  if (selectedFilters.isNotEmpty()) View.VISIBLE else View.GONE
                clearFilterText.text = filterViewModel.appliedFilterNames()
            }
        }

        // Observers
        articlesViewModel.also { viewModel ->
            viewModel.searchPhrase.observe(viewLifecycleOwner) {
                // LiveData also delivers an already-set value when observing starts, which gives
                // the first load when a phrase exists.
                getArticles()
            }

            viewModel.allArticles.observe(viewLifecycleOwner) { allArticles ->
                allArticles?.let {
                    // Data arrived, so the progress bar is hidden and the list and filter button
                    // come back.
                    showViews(true)
                    setArticlesData(it)
                }
            }
        }

        filterViewModel.filters.observe(viewLifecycleOwner) { filters ->
            if (filters == null || filters.isEmpty()) {
                getArticles()
            }
        }
    }

    ///////////////////////////////////
    // Recycler view scrolling
    ///////////////////////////////////
    private fun bottomReached() {
        // If page is 3, page 4 is requested. On success page becomes 4; on failure it stays 3, so
        // the next bottom reach retries page 4.
        if (!articlesViewModel.outOfPages) {
            articlesViewModel.addArticlePage(mainCategoryId, filterViewModel.appliedFilterString, page + 1, requireContext(), {
                hideProgressBar()
            }, {
                page += 1
                hideProgressBar()
            })
        }
    }

    ////////////////////////
    // Set articles
    ///////////////////////
    private fun showViews(value: Boolean) {
        // Loading state and loaded state differ in three places: the progress bar, the list
        // visibility and whether filtering can start.
        if (value) hideProgressBar() else showProgressBar()

        recyclerView.visibility = isVisible(value)

        filterButton.isEnabled = value
    }

    private fun showProgressBar() {
        // Posting to the UI thread lets view-model callbacks call this from any thread; a
        // destroyed view is skipped.
        activity?.runOnUiThread {
            view?.let {
                it.findViewById<ProgressBar?>(R.id.fragment_articles_progress)?.visibility = View.VISIBLE
            }
        }
    }

    private fun hideProgressBar() {
        activity?.runOnUiThread {
            view?.let {
                it.findViewById<ProgressBar?>(R.id.fragment_articles_progress)?.visibility = View.GONE
            }
        }
    }

    private fun getArticles() {
        // Always requests page 1 with the current applied filters. Failure shows an error; success
        // resets the paging counter.
        articlesViewModel.getArticlesFromCategoriesSearch(
            mainCategoryId,
            filterViewModel.appliedFilterString,
            1,
            requireContext(),
            { hideProgressBar(); showError(R.string.search_failed) },
            { page = 1; hideProgressBar() })
    }

    private fun setArticlesData(data: List<ArticleListItemData>) {
        // The adapter receives its own mutable copy, replacing its items.
        articlesAdapter.setItems(data.toMutableList())
    }

    private fun setSearchPhrase(searchPhrase: String) {
        // An empty phrase becomes "*", so clearing the search box still searches everything.
        articlesViewModel.searchPhrase.value = if (searchPhrase.isEmpty()) "*" else searchPhrase
    }

    ///////////////////////////
    // Filter
    ///////////////////////////
    private fun onFilterButtonClicked() {
        removeFilters = false

        articlesViewModel.mainCategoryId.value = mainCategoryId
        filterViewModel.filterLevel.value = FilterLevel.CategoryArticlesFilter

        // Example: isAll true with category "12" gives "&categoryIds=12"; isAll false with ids 3
        // and 5 gives "&categoryIds=3,5"; a null isAll leaves "&categoryIds=".
        var filtersUrlString = "&categoryIds="

        // Filters are fetched only when none are loaded yet; otherwise the filter screen opens at
        // once.
        if (filterViewModel.filters.value.isNullOrEmpty()) {
            articlesViewModel.isAll.value?.let {
                filtersUrlString += if (it) {
                    mainCategoryId
                } else {
                    articlesViewModel.categoryIds.value?.joinToString(",") ?: ""
                }
            }

            // A missing phrase falls back to "*", the same value used for an empty search.
            val searchPhrase = articlesViewModel.searchPhrase.value ?: "*"

            // The first callback handles a failed lookup with an alert; the second opens the
            // filter screen.
            filterViewModel.getFilters(searchPhrase, filtersUrlString, requireContext(), {
                displayAlert(getString(R.string.error), getString(R.string.no_filter_match))
            }, {
                moveToFilterView()
            })
        } else {
            moveToFilterView()
        }

        removeFilters = true
    }

    private fun moveToFilterView() {
        val filterFragment = FilterFragment.instance.also {
            val searchPhrase = articlesViewModel.searchPhrase.value
            // The filter screen gets the current phrase, or "*" when none is set.
            it.searchPhrase = searchPhrase ?: "*"
        }

        this.parentFragment?.let {
            // Replacing inside the parent's child container puts this screen on the back stack, so
            // back returns here. Nothing happens without a parent.
            it.childFragmentManager.beginTransaction()
                .replace(R.id.fragment_categories_fragment_container, filterFragment)
                .addToBackStack(filterFragment.javaClass.simpleName)
                .commit()
        }
    }

    ///////////////////////////////////////////////
    // Utils
    ///////////////////////////////////////////////

    private fun isVisible(value: Boolean) : Int {
        // GONE removes the view from layout rather than just hiding it.
        return when (value) {
            true -> View.VISIBLE
            else -> View.GONE
        }
    }

}
