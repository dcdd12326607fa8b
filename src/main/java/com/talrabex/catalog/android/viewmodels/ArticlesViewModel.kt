/*
 * Loads article search results page by page into the allArticles LiveData.
 * getArticlesFromCategoriesSearch cancels any earlier request, fetches on the IO dispatcher and
 * turns each result into a clickable list item. Back on the main thread it replaces the list for
 * page 1 or appends for later pages, then updates outOfPages and currentPage. addArticlePage only
 * forwards to it.
 */
package com.talrabex.catalog.android.viewmodels

import android.content.Context
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.adapters.ArticleListItemData
import com.talrabex.catalog.android.adapters.ListType
import com.talrabex.catalog.android.servercom.Litium
import com.talrabex.catalog.android.settings.Settings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ArticlesViewModel : ViewModel() {
    /**
     * Page size sent to the search; a page with fewer items than this marks the end of the
     * results.
     */
    val ARTICLE_AMOUNT = 101
    private var TAG = "ArticlesViewModel"
    val allArticles = MutableLiveData<MutableList<ArticleListItemData>>()
    val categoryIds = MutableLiveData<MutableList<String>>()
    val mainCategoryId = MutableLiveData<String>()
    val searchPhrase = MutableLiveData<String>()
    val title = MutableLiveData<String>()
    var isAll = MutableLiveData<Boolean>()
    var outOfPages = false
    lateinit var parent: Fragment
    private var apiJob: Job? = null
    private var currentPage = 0


    fun getArticlesFromCategoriesSearch(
        mainCategoryId: String,
        filters: String,
        page: Int,
        context: Context,
        onError: (e: Exception) -> Unit,
        onSuccess: (amount: Int) -> Unit
    ) {
        // Cancelling first means a slower earlier request cannot overwrite results from the latest
        // one.
        apiJob?.cancel()
        // Resetting on page 1 lets a fresh search reload page 1 even when page 1 was the last page
        // loaded.
        if (page == 1)
            currentPage = 0
        var catIds = ""
        isAll.value?.let {
            // When isAll is true, or when isAll is null, catIds stays empty; otherwise the ids are
            // joined, for example "a,b".
            catIds = if (it) "" else categoryIds.value?.joinToString(",") ?: ""
        }



        Log.d(TAG,  "current page = $currentPage, page = $page")
        // A repeated request for the page already loaded is skipped, for example a second request
        // for page 3 right after page 3 arrived.
        if (currentPage != page) {
            apiJob = viewModelScope.launch(Dispatchers.IO) {
                try {
                    val language = Settings.language(context)
                    val articles = mutableListOf<ArticleListItemData>()

                    // A missing search phrase is sent as "*".
                    val articleList = Litium.searchForArticlesInCategories(
                        searchPhrase.value ?: "*",
                        mainCategoryId,
                        catIds,
                        language,
                        page,
                        ARTICLE_AMOUNT,
                        filters
                    ).getArticleList(language)

                    for (article in articleList) {
                        articles.add(
                            ArticleListItemData(
                                article.id ?: "",
                                article,
                                article.brandname ?: "",
                                article.imageUrl,
                                ListType.Item,
                                View.OnClickListener {
                                    (context as MainActivity).displayProduct(article.id ?: "")
                                }
                            )
                        )
                    }

                    // LiveData value and the callbacks must be set and run on the main thread.
                    withContext(Dispatchers.Main) {

                        if (page > 1) {

                            addMoreArticles(articles)
                        } else {
                            allArticles.value = articles
                        }
                        // For example, 101 results leave more pages to load, but 40 results set
                        // outOfPages.
                        outOfPages = articleList.size < ARTICLE_AMOUNT
                        onSuccess(articleList.size)
                        apiJob = null
                        // currentPage changes only after success, so a failed page can be
                        // requested again.
                        currentPage = page
                    }
                } catch (ce: CancellationException) {
                    // a cancelled request is replaced by a newer one, nothing to report
                } catch (e: Exception) {
                    // This runs on the IO dispatcher, not the main thread.
                    onError(e)
                }

            }
        }
    }

    /**
     * Builds a new list instead of changing the current one, so observers receive a new value.
     */
    private fun addMoreArticles(articles: MutableList<ArticleListItemData>) {
        if (allArticles.value == null) {
            allArticles.value = articles.toMutableList()
        } else {
            allArticles.value?.let {
                val newList = it.toMutableList()
                newList.addAll(articles)
                allArticles.value = newList
            }

        }
    }

    fun addArticlePage(
        mainCategoryId: String,
        filters: String,
        page: Int,
        context: Context,
        onError: (Exception) -> Unit,
        onSuccess: (Int) -> Unit
    ) {
        getArticlesFromCategoriesSearch(mainCategoryId, filters, page, context, onError, onSuccess)
    }


}
