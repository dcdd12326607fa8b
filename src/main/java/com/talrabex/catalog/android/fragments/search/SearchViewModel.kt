/*
 * Backs a search screen by keeping its query, results, history, recommendations and scanned
 * article in LiveData that observers watch. Each network or storage call runs on the IO
 * dispatcher, and its result is published on the main thread. A full search remembers its query in
 * lastQuery, so addArticlePage only works after a search has succeeded. apiJob holds the running
 * search, and each new search cancels it so a stale response cannot overwrite newer results.
 */
package com.talrabex.catalog.android.fragments.search

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.talrabex.catalog.android.data.RecommendationData
import com.talrabex.catalog.android.extensions.logException
import com.talrabex.catalog.android.servercom.Article
import com.talrabex.catalog.android.servercom.Litium
import com.talrabex.catalog.android.settings.Settings
import com.talrabex.catalog.android.storage.Storage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel : ViewModel() {

    private val TAG = "SearchViewModel"

    /**
     * Page size sent with every search; a page shorter than this marks the end of the results.
     */
    private val SEARCH_ITEM_AMOUNT = 100
    /**
     * Set when a search starts and cleared once its results are published.
     */
    private var apiJob: Job? = null
    /**
     * Set only after a search succeeds; while it is null, addArticlePage does nothing.
     */
    private var lastQuery: String? = null

    val fullSearch : MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { this.value = false }
    val searchQuery : MutableLiveData<String> = MutableLiveData<String>().apply { this.value = ""}
    val searchResults : MutableLiveData<MutableList<Article>> = MutableLiveData<MutableList<Article>>().apply { this.value = mutableListOf() }
    val searchHistory : MutableLiveData<MutableList<Article>> = MutableLiveData<MutableList<Article>>().apply { this.value = mutableListOf() }
    val recommendedData : MutableLiveData<RecommendationData?> = MutableLiveData()
    var articleItem : MutableLiveData<Article> = MutableLiveData()

    fun retrieveRecommendedArticles() {
        // A failed load sets the value back to null, so a later call tries again.
        if (recommendedData.value == null) { // To avoid multiple backend calls
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val data = Litium.getRecommendedProducts()
                    // Every image URL of every product is fetched one at a time into imageMap
                    // before anything is published. One failed fetch aborts the whole load and
                    // publishes null.
                    data.products?.forEach {
                        it.images?.forEach { url ->
                            it.imageMap[url] = Litium.fetchImageBytes(url)
                        }
                    }
                    withContext(Dispatchers.Main) { recommendedData.value = data }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to retrieve recommendations", e)
                    withContext(Dispatchers.Main) { recommendedData.value = null }
                }
            }
        }
    }

    /**
     * Appends in place and then reassigns the same list, because changing the list's contents
     * alone does not notify observers.
     */
    fun addSearchResults(articles : MutableList<Article>) {
        isSearchHistory = false // Implies that data in results is from search
        if (searchResults.value == null) {
            // Copies the list so that later appends do not change the caller's list.
            searchResults.value = articles.toMutableList() // Need to break link
        } else {
            searchResults.value?.let {
                it.addAll(articles)
                searchResults.value = it
            }
        }
    }

    val useOldSearchResult : MutableLiveData<Boolean> = MutableLiveData()

    var outOfPages = false

    /**
     * The page argument decides what happens to the results: page 1 or lower replaces them, and
     * any higher page is appended to them.
     */
    fun fullSearch(query: String, context: Context, page: Int, filters: String, onError: (e: Exception) -> Unit, onSuccess: (hits: Int) -> Unit) {
        // Cancels the previous search so its late response cannot replace these results.
        apiJob?.cancel()
        apiJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val language = Settings.language(context)
                val response =
                    Litium.search(query, language, page, SEARCH_ITEM_AMOUNT, filters)
                val articles = response.getArticleList(language)

                withContext(Dispatchers.Main) {
                    if (page > 1) {
                        addSearchResults(articles)
                    } else {
                        searchResults.value = articles
                        isSearchHistory = false // Implies that data in results is from search
                    }
                    // With 100 requested, a page of 37 sets this to true and a page of 100 leaves
                    // it false.
                    outOfPages = (articles.size < SEARCH_ITEM_AMOUNT)

                    lastQuery = query
                    onSuccess(articles.size)
                    apiJob = null
                }
                // The analytics event is logged on the IO thread, only after the results are
                // published.
                with(FirebaseAnalytics.getInstance(context)) {
                    val bundle = Bundle()
                    bundle.putString("query", query)

                    logEvent("search_full", bundle)
                }
            } catch (e: CancellationException) {
                // Superseded by a newer search, nothing to report
            } catch (e: Exception) {
                // The error callback runs on the main thread, just as onSuccess does.
                withContext(Dispatchers.Main) { onError(e) }
                FirebaseAnalytics.getInstance(context).logException(e)
            }
        }
    }

    /**
     * There is no try block here, so a failure in Storage.loadHistory or toArticle leaves the
     * history unchanged and onSuccess is never called.
     */
    fun loadSearchHistory(context: Context, onSuccess: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val history = Storage.loadHistory(context).map { it.toArticle() }.toMutableList()
            withContext(Dispatchers.Main) {
                searchHistory.value = history
                isSearchHistory = true
                onSuccess()
            }
        }
    }

    fun addArticlePage(page: Int, context: Context, filters: String, onError: (exception: Exception) -> Unit, onSuccess: (pageSize: Int) -> Unit) {
        // With no earlier successful search, neither callback is called.
        lastQuery?.let {
            fullSearch(it, context, page, filters,
                onError = {
                    onError(it)
                },
                onSuccess = { hits ->
                    FirebaseAnalytics.getInstance(context).run {
                        val bundle = Bundle()
                        bundle.putString("page", page.toString())

                        logEvent("search_page_scroll", bundle)
                    }
                    onSuccess(hits)
                }
            )
        }
    }

    fun searchForScannedArticle(articleNumber: String, context: Context) {
        val language = Settings.language(context)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Asks for one hit with no filters; if the list is empty, first() throws, and the
                // catch below posts null.
                val articleList = Litium.search(articleNumber, language, 1, 1, "").getArticleList(language)
                withContext(Dispatchers.Main) {
                    articleItem.value = articleList.first()
                }
            } catch (e: Exception) {
                Log.d(TAG, "Failed to find article", e)
                withContext(Dispatchers.Main) { articleItem.value = null }
            }
        }
    }

    /**
     * Set to true after the history loads and to false when search results arrive.
     */
    var isSearchHistory: Boolean = false
}
