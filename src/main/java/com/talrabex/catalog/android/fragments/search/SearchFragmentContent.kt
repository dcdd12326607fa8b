/*
 * Lists product search results, or the stored search history when the query is too short and no
 * filters apply, and loads further result pages when the list is scrolled to its end. Its state
 * lives in two activity-scoped view models: SearchViewModel holds the query, results and history,
 * and FilterViewModel holds the filters. The fragment observes their LiveData and calls back into
 * SearchViewModel to search or load history. A new search resets the page to 1 and shows a child
 * loading fragment, while paging shows a progress bar and advances the page only on success.
 */
package com.talrabex.catalog.android.fragments.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.adapters.ProductSeachResultsAdapter
import com.talrabex.catalog.android.adapters.ProductSearchItem
import com.talrabex.catalog.android.extensions.showError
import com.talrabex.catalog.android.filter.FilterLevel
import com.talrabex.catalog.android.filter.FilterViewModel
import com.talrabex.catalog.android.fragments.LoadingFragment
import com.talrabex.catalog.android.itemdecorators.VerticalSpacingItemDecorator
import com.talrabex.catalog.android.servercom.Article
import com.talrabex.catalog.android.storage.Storage
import com.talrabex.catalog.android.utils.MANY_ARTICLES
import com.talrabex.catalog.android.utils.MIN_NUM_SEARCH_CHARS

class SearchFragmentContent : Fragment() {
    /**
     * Obtained from the parent fragment's activity, so it is the same SearchViewModel that any
     * other code gets for that activity; throws if this fragment has no parent fragment.
     */
    internal val viewModel: SearchViewModel by lazy {
        parentFragment?.requireActivity()?.let {
            ViewModelProviders.of(it).get(SearchViewModel::class.java)
        } ?: throw Exception("Expected parent activity")
    }
    internal lateinit var searchItemAdapter: ProductSeachResultsAdapter
    internal lateinit var filterViewModel: FilterViewModel
    private lateinit var searchContentRecycler: RecyclerView
    internal lateinit var searchDataType: AppCompatTextView
    private var loadingFragment: Fragment? = null
    /**
     * Number of the last result page loaded; search() sets it back to 1 and bottomReached() raises
     * it after each page that loads.
     */
    private var page: Int = 1
    /**
     * Hold the query observers added for the latest result list and the latest history list, so
     * each new list can detach the previous one.
     */
    private var resultsQueryObserver: Observer<String>? = null
    private var historyQueryObserver: Observer<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search_content, container, false)
        searchDataType = view.findViewById(R.id.searchDataType)
        val recycler: RecyclerView = view.findViewById(R.id.search_content_recycler)
        setupResultRecycler(recycler)
        // Runs after the label and adapter exist, because the observers write to both.
        registerObservers()
        return view
    }

    private fun setupResultRecycler(recycler: RecyclerView) {
        searchItemAdapter = ProductSeachResultsAdapter(requireContext())
        searchContentRecycler = recycler
        searchContentRecycler.adapter = searchItemAdapter
        searchContentRecycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        val spacing = resources.getDimension(R.dimen.search_vertical_spacing).toInt()
        searchContentRecycler.addItemDecoration(VerticalSpacingItemDecorator(spacing))

        searchContentRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Fires on every scroll state change while the list cannot move further down, not
                // only once when the end is first reached.
                if (!searchContentRecycler.canScrollVertically(1)) { // Bottom reached
                    bottomReached()
                }
            }

        })
    }

    private fun bottomReached() {
        // Paging applies only to search results: it is skipped while history is shown or once the
        // view model reports no more pages.
        if (!viewModel.outOfPages && !viewModel.isSearchHistory) {
            showProgressBar()
            // Asks for page + 1 but increments page only in onSuccess, so a failed request is
            // retried with the same page number on the next scroll.
            viewModel.addArticlePage(page + 1, requireContext(), filterViewModel.appliedFilterString,
                onError = {
                    showError(R.string.search_failed)
                    hideProgressBar()
                }, onSuccess = {
                    page++
                    hideProgressBar()
                })
        }
    }

    /**
     * Opens only articles that have an id. It records the article in history first, then passes
     * the article number, or "" when absent, to MainActivity. Articles without an id show an error
     * instead.
     */
    internal fun showArticle(article: Article) {
        article.id?.let {
            Storage.addHistory(article, requireContext())
            (activity as MainActivity).displayProduct(article.articleNumber ?: "")
        } ?: showError(R.string.failed_open_product)
    }

    private fun registerObservers() {
        filterViewModel = ViewModelProviders.of(requireActivity()).get(FilterViewModel::class.java)
        viewModel.searchQuery.observe(viewLifecycleOwner, Observer { searchString ->
            if (searchString.length < MIN_NUM_SEARCH_CHARS || searchString.isEmpty())
                if (filterViewModel.filters.value == null || filterViewModel.filters.value?.size == 0) {
                    loadSearchHistory()
                    return@Observer
                }
            showLoadingFragment()
            search(searchString)
        })

        // Acts only when filters are reset to null at level AllSearchArticlesFilter and a query
        // exists. Selected filters are cleared if they are a mutable list, then the current query
        // decides between history and a new search.
        filterViewModel.filters.observe(viewLifecycleOwner, Observer { filter ->
            viewModel.searchQuery.value?.let { searchString ->
                if (filter == null && filterViewModel.filterLevel.value == FilterLevel.AllSearchArticlesFilter) {
                    (filterViewModel.selectedFilters.value as? MutableList<*>)?.clear()
                    if (searchString.isEmpty() || searchString.length < MIN_NUM_SEARCH_CHARS)
                        loadSearchHistory()
                    else
                        search(searchString)
                }
            }
        })

        // A true flag reruns the search with the current query, using "" when none is set.
        viewModel.fullSearch.observe(viewLifecycleOwner, Observer { needsNewSearch ->
            if (needsNewSearch) {
                val searchString = viewModel.searchQuery.value
                search(searchString ?: "")
            }
        })

        viewModel.searchResults.observe(viewLifecycleOwner, Observer { searchResults ->
            val list = makeProductSearchItem(searchResults)
            // LiveData hands the current query to a newly added observer at once, so each result
            // list is checked against the query now in place. Fewer than two characters with no
            // filters loads history instead of showing results. The query observer of the last
            // result list is removed first, so only the newest list answers query changes.
            resultsQueryObserver?.let { viewModel.searchQuery.removeObserver(it) }
            viewModel.searchQuery.observe(viewLifecycleOwner, Observer<String> { query ->
                if (query.length < MIN_NUM_SEARCH_CHARS && (filterViewModel.filters.value == null || filterViewModel.filters.value?.isEmpty() == true)) {
                    loadSearchHistory()
                    return@Observer
                }
                // More than MANY_ARTICLES items shows the plus message; otherwise the exact list
                // size is formatted into the count string.
                val hundredPlusMessage = getString(R.string.num_articles_100_plus)
                val numArticles = getString(R.string.num_articles, list.size)
                searchDataType.text = if (list.size > MANY_ARTICLES) hundredPlusMessage else numArticles
                searchItemAdapter.itemData = list
            }.also { resultsQueryObserver = it })
        })

        // Whatever value is emitted, the current query is searched again if there is one.
        viewModel.useOldSearchResult.observe(viewLifecycleOwner, Observer {
            viewModel.searchQuery.value?.let {
                search(it)
            }
        })

        viewModel.searchHistory.observe(viewLifecycleOwner, Observer { searchHistory ->
            val list = makeProductSearchItem(searchHistory)
            // As above: only the newest history list answers query changes.
            historyQueryObserver?.let { viewModel.searchQuery.removeObserver(it) }
            viewModel.searchQuery.observe(viewLifecycleOwner, Observer<String> { query ->
                if (query.length < MIN_NUM_SEARCH_CHARS || query.isEmpty()) {
                    // The history label is set only when filters are null, but the adapter
                    // receives the history list either way.
                    if (filterViewModel.filters.value == null)
                        searchDataType.text = getString(R.string.search_history)
                    searchItemAdapter.itemData = list
                }
            }.also { historyQueryObserver = it })
        })
    }

    /**
     * Null title, brand and id become "" so every item can be built. Each click listener captures
     * its own Article for showArticle.
     */
    internal fun makeProductSearchItem(articles: List<Article>): List<ProductSearchItem> {
        return articles.map { article ->
            ProductSearchItem(
                article.title ?: "",
                article.brandname ?: "",
                article.id ?: "",
                article.imageUrl,
                View.OnClickListener { showArticle(article) })
        }
    }

    /**
     * The label switches to history at once; the loading fragment stays until the view model's
     * callback runs.
     */
    internal fun loadSearchHistory() {
        showLoadingFragment()
        searchDataType.text = getString(R.string.search_history)
        viewModel.loadSearchHistory(requireContext()) {
            hideLoadingFragment()
        }
    }

    private fun search(query: String) {
        // Returns early only when the query is short and filters are null. For example, a
        // one-character query with an empty filter collection still searches.
        if (query.length < MIN_NUM_SEARCH_CHARS) {
            if (filterViewModel.filters.value == null) {
                return
            }
        }
        page = 1
        showLoadingFragment()
        // The adapter is filled by the searchResults observer, not here. onSuccess only sets the
        // label: the plus message at MANY_ARTICLES items or more, otherwise the count the callback
        // passes in.
        viewModel.fullSearch(query, requireContext(), page, filterViewModel.appliedFilterString,
            onError = {
                showError(R.string.search_failed)
                hideLoadingFragment()
            },
            onSuccess = {
                hideLoadingFragment()
                if (searchItemAdapter.itemData.size >= MANY_ARTICLES)
                    searchDataType.text = requireContext().getString(R.string.num_articles_100_plus)
                else
                    searchDataType.text = requireContext().getString(R.string.num_articles, it)
            }
        )
    }

    private fun showLoadingFragment() {
        // Keeps at most one loading fragment attached. hideLoadingFragment clears the reference so
        // the next call adds a new one.
        if (loadingFragment != null)
            return
        val loading = LoadingFragment()
        loadingFragment = loading
        childFragmentManager
            .beginTransaction()
            .replace(R.id.search_content_loading_container, loading)
            .commit()
    }

    private fun hideLoadingFragment() {
        // Does nothing when no loading fragment is shown, so extra hide calls from error and
        // success paths are harmless.
        loadingFragment?.let {
            childFragmentManager
                .beginTransaction()
                .remove(it)
                .commit()
            loadingFragment = null
        }
    }

    private fun showProgressBar() {
        // Runs on the activity's UI thread and does nothing once the fragment is detached or its
        // view is gone.
        activity?.runOnUiThread { view?.findViewById<ProgressBar>(R.id.progress_circular)?.visibility = View.VISIBLE }
    }

    private fun hideProgressBar() {
        activity?.runOnUiThread { view?.findViewById<ProgressBar>(R.id.progress_circular)?.visibility = View.GONE }
    }
}
