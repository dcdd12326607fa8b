/*
 * Lists the top-level categories in a RecyclerView, with a search box that filters them, and opens
 * a subcategory screen when a category with children is tapped. Category data comes from a
 * CategoriesViewModel shared through the activity. If the data is already loaded it is used at
 * once; otherwise a fetch is started and a LiveData observer fills the adapter later. Each fill
 * also stores the top-level items in mainCategories so that clearing the search can restore them.
 * A flattened list of every nested category is kept in filteredCategory and handed to the adapter
 * at construction.
 */
package com.talrabex.catalog.android.fragments.categories

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.adapters.CategoryItem
import com.talrabex.catalog.android.adapters.CategoryType
import com.talrabex.catalog.android.adapters.PrimaryCategoryAdapter
import com.talrabex.catalog.android.data.CategoryData
import com.talrabex.catalog.android.data.DisplayCategoriesPackage
import com.talrabex.catalog.android.extensions.logCategoryClick
import com.talrabex.catalog.android.extensions.moveToArticlesView
import com.talrabex.catalog.android.extensions.showError
import com.talrabex.catalog.android.fragments.CategoriesDataList
import com.talrabex.catalog.android.viewmodels.ArticlesViewModel
import com.talrabex.catalog.android.viewmodels.CategoriesViewModel

/**
 * Shows the top-level categories with a search filter.
 */
class PrimaryCategoryFragment : Fragment() {
    private var TAG:String = "PrimaryCategoryFragment"

    private lateinit var viewModel: CategoriesViewModel
    private lateinit var articlesViewModel: ArticlesViewModel
    /**
     * Depth-first list of every category at every level, each one wrapped as a clickable item.
     */
    var filteredCategory:MutableList<CategoryItem> = mutableListOf()

    private lateinit var itemAdapter: PrimaryCategoryAdapter
    private lateinit var searchFilter: SearchView
    private lateinit var loading: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_primary_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(CategoriesViewModel::class.java)
            // Runs only when the fragment is attached to an activity, because the shared view
            // model comes from that activity.
            makeFullCategoryArray()
        }

        // The order matters: setupViews creates the adapter and finds the views that the three
        // later calls use.
        setupViews()
        setupRecycler()
        getCategories()

        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).toolbar.removeAllViews()
        (requireActivity() as MainActivity).updateToolbar()
    }

    private fun makeFullCategoryArray() {
        // Fills the list only while it is empty, so a recreated view does not append duplicates.
        if(filteredCategory.isEmpty()) {
            viewModel.categories.value?.let {
                addAllCategories(it)
            }
        }
    }

    /**
     * Adds each parent before its children. For example, A with children B and C, where C has
     * child D, yields A, B, C, D.
     */
    private fun addAllCategories(categories:List<CategoryData>) {
        categories.forEach {
            if(it.categories.isEmpty()) {
                addCategory(it)
            } else {
                addCategory(it)
                addAllCategories(it.categories)
            }
        }
    }

    private fun addCategory(category: CategoryData) {
        filteredCategory.add(
            CategoryItem(category.name,
                CategoryType.Item,
                { onCategoryClick(category) },
                category.id,
                category
            )
        )
    }

    private fun setupListeners() {
        searchFilter.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // An empty or null query restores the top-level items instead of filtering.
                // Returning true marks the change as handled.
                if (newText?.length == 0 || newText == null) {
                    viewModel.mainCategories.value?.let {
                        itemAdapter.setData(it)
                    }
                } else {
                    itemAdapter.applyFilter(newText)
                }
                return true
            }
        })
    }

    private fun setupViews() {
        articlesViewModel = ViewModelProviders.of(requireActivity())
            .get(ArticlesViewModel::class.java)
        itemAdapter = PrimaryCategoryAdapter(requireContext(), filteredCategory)
        // Both views are looked up in the activity's view hierarchy, not in this fragment's own
        // layout.
        loading = requireActivity().findViewById(R.id.fragment_primary_loading)
        searchFilter = requireActivity().findViewById(R.id.fragment_primary_category_search)
    }

    private fun setupRecycler() {
        // view is available here because this runs from onViewCreated, after onCreateView returned
        // the layout.
        view?.findViewById<RecyclerView>(R.id.fragment_primary_category_recycler)?.apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            adapter = itemAdapter
        }
    }

    private fun getCategories() {
        // Data that is already loaded is shown directly, and no observer is registered in that
        // case.
        if(viewModel.categories.value != null) {
            val cats = viewModel.categories.value ?: emptyList()
            populateAdapter(cats)
        } else {
            viewModel.fetchCategories(requireActivity())
            // This only fills the flat list if the fetch has already set a value by the time it
            // returns.
            makeFullCategoryArray()
            viewModel.categories.observe(this, Observer { categories ->
                populateAdapter(categories)
            })
        }
    }

    private fun populateAdapter(categories: List<CategoryData>) {
        // An empty list leaves the spinner visible.
        if (categories.isNotEmpty()) {
            loading.visibility = View.GONE
        }
        // Only the categories passed in become items; their nested subcategories are not added
        // here.
        val items = categories.map { category ->
            CategoryItem(
                category.name,
                CategoryType.Item,
                { onCategoryClick(category) },
                category.id,
                category
            )
        }
        viewModel.mainCategories.value = items
        itemAdapter.setData(items)
    }

    fun onCategoryClick(category: CategoryData) {
        // The cast requires this fragment to be a child of CategoriesFragment, because navigation
        // goes through that parent.
        val categoryFrag = parentFragment as CategoriesFragment
        val subCategories = category.categories

        // A category without subcategories does nothing on click, and no analytics event is logged
        // for it.
        if (subCategories.isNotEmpty()) {
            SubcategoryFragment.displayCategories(
                DisplayCategoriesPackage(
                    category.name,
                    subCategories,
                    category.id.toString()
                ),
                categoryFrag
            )
            // log to firebase
            FirebaseAnalytics.getInstance(requireContext()).logCategoryClick(
                Bundle().apply {
                    putString("path", "onCategoryClick")
                    putString("category_id", category.id.toString())
                }
            )
        }

    }

    /**
     * Searches the articles of the given categories and moves to the articles view
     */
    private fun endCategoryReached(categories: List<CategoryData>, isAll: Boolean = false) {
        // Collects the ids of the categories that CategoriesDataList returns. The first of those
        // categories supplies the title for the articles view.
        var rootIds = mutableListOf<String>()

        val fixedCategories = CategoriesDataList(categories).data
        var categoryName = ""

        // With an empty result, the name stays "" and the ids and isAll flag keep their earlier
        // values, but the search below still runs.
        if (fixedCategories.isNotEmpty()) {
            categoryName = fixedCategories.first().name // SET CATEGORY NAME
            fixedCategories.forEach { rootIds.add(it.id.toString()) }
            articlesViewModel.isAll.value = isAll
            articlesViewModel.categoryIds.value = rootIds
        }

        // The first callback reports failure with the search_failed message, and the second only
        // logs.
        articlesViewModel.getArticlesFromCategoriesSearch(
            "", "", 1, requireContext(),
            { showError(R.string.search_failed) },
            { Log.e(TAG, "Loading ($it) articles") }
        )

        moveToArticlesView(categoryName, "")
    }
}
