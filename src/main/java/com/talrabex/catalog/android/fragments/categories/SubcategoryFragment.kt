/*
 * Shows one level of a category tree as a list, and either goes one level deeper or opens the
 * articles view. The companion's displayCategories packs a DisplayCategoriesPackage, the toolbar
 * title and the category id into the arguments bundle, then swaps a new instance into the parent
 * CategoriesFragment. On view creation the adapter is built and filled from that package. A click
 * on a category with children repeats displayCategories. A click on a leaf or on "All" goes to
 * endCategoryReached, which writes the selection into the activity-scoped ArticlesViewModel, calls
 * its search and navigates to articles.
 */
package com.talrabex.catalog.android.fragments.categories

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.adapters.CategoryItem
import com.talrabex.catalog.android.adapters.CategoryType
import com.talrabex.catalog.android.adapters.SubcategoryAdapter
import com.talrabex.catalog.android.data.CategoryData
import com.talrabex.catalog.android.data.DisplayCategoriesPackage
import com.talrabex.catalog.android.extensions.moveToArticlesView
import com.talrabex.catalog.android.extensions.showError
import com.talrabex.catalog.android.fragments.CategoriesDataList
import com.talrabex.catalog.android.viewmodels.ArticlesViewModel

class SubcategoryFragment: Fragment() {
    private lateinit var itemAdapter: SubcategoryAdapter
    /**
     * Unsorted categories from the arguments, used by the "All" click; it stays uninitialized if
     * the "subcategoryid" argument is absent.
     */
    private lateinit var data: List<CategoryData>
    private var mainCategoryTitle = ""
    /**
     * Set only in onResume from "categoryid", and read by endCategoryReached, so that argument
     * must be present before any click reaches it.
     */
    private lateinit var mainCategoryId: String
    private lateinit var articlesViewModel: ArticlesViewModel
    private var TAG = "SubcategoryFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_subcategories, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupRecycler must run first because it creates itemAdapter, which
        // populateRecyclerFromArguments fills.
        setupRecycler()
        populateRecyclerFromArguments()
        // Scoped to the activity, so selections written here are seen by other fragments that get
        // the same view model.
        articlesViewModel = ViewModelProviders.of(requireActivity()).get(ArticlesViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).toolbar.removeAllViews()
        (requireActivity() as MainActivity).updateToolbar(false)

        val args = arguments
        if (args != null) {
            val title  = args.getString("subcategorytoolbartext")
            if(title!=null) {
                // Kept so endCategoryReached can use this level's title when several categories
                // are chosen at once.
                mainCategoryTitle = title
                (requireActivity() as MainActivity).toolbar.title = title
            }
        }

        if (args != null) {
            val categoryId = args.getString("categoryid")
            if(categoryId!=null) {
                mainCategoryId = categoryId
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        (requireActivity() as MainActivity).toolbar.removeAllViews()
        (requireActivity() as MainActivity).updateToolbar()
    }

    private fun setupRecycler(): RecyclerView? =  view?.findViewById<RecyclerView>(R.id.fragment_subcategories_recycler)?.also { recycler ->
        itemAdapter =
        SubcategoryAdapter(requireContext().getString(R.string.choose_category), requireContext().getString(R.string.all)).apply {
            onClickAll = View.OnClickListener {
                // Sends every category of this level, flagged as "All".
                endCategoryReached(data, true)
            }
        }

        recycler.adapter = itemAdapter
        recycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
    }

    private fun populateRecyclerFromArguments() {
        arguments?.getSerializable("subcategoryid")?.also { displayData ->
            (displayData as DisplayCategoriesPackage).categories.also {
                data = it
            }.run {
                // The list shows items sorted by title, while data keeps the order of the
                // arguments.
                itemAdapter.setData(
                        map { category ->
                            CategoryItem(
                                    category.name,
                                    CategoryType.Item,
                                    action = View.OnClickListener { onSubcategoryClick(category) },
                                    categoryId = category.id,
                                    category = category)
                        }.sortedBy { it.title }
                )
            }
        }
    }

    fun onSubcategoryClick(category: CategoryData) {
        // Does nothing if the fragment is no longer attached to a context.
        context ?: return
        val categories = category.categories
        // A leaf ends navigation as a single-element selection that is not "All".
        if (categories.isEmpty()) {
            articlesViewModel.isAll.value=false
            endCategoryReached(listOf(category))
        } else {
            DisplayCategoriesPackage(category.name, categories, category.id.toString()).run {
                // Assumes the parent fragment is a CategoriesFragment; the cast throws otherwise.
                displayCategories(this, parentFragment as CategoriesFragment)
            }
        }
    }

    private fun endCategoryReached(categories: List<CategoryData>, isAll: Boolean=false) {
        val categoriesNamesList = ArrayList<String>()

        val dataList = CategoriesDataList(categories).data
        // For example, one entry gives that entry's name, three entries give mainCategoryTitle and
        // none gives an empty string.
        val categoryName = if (!dataList.isEmpty()) {
            if (dataList.size > 1)
                mainCategoryTitle
            else
                dataList.first().name
        } else
            ""
        // The selection in the view model is only updated when there is at least one category
        if (!dataList.isEmpty()) {
            for (categoryData in dataList) {
                categoriesNamesList.add(categoryData.id.toString())
            }

            articlesViewModel.isAll.value=isAll
            articlesViewModel.categoryIds.value = categoriesNamesList
        }

        // Runs even when dataList is empty, in which case the view model keeps its earlier
        // categoryIds and isAll.
        articlesViewModel.getArticlesFromCategoriesSearch(
            mainCategoryId, "", 1,
            requireContext(),
                { showError(R.string.search_failed) },
                { messages -> Log.e(TAG, "Loading (" + messages + ") articles") }
        )
        // Navigation starts straight after the search call, without waiting for either callback.
        moveToArticlesView(categoryName, this.mainCategoryId)
    }

    companion object {
        fun displayCategories(categories: DisplayCategoriesPackage, categoryFragment: CategoriesFragment) {
            val newFragment = SubcategoryFragment()
            val arguments = Bundle()
            // These keys must match the ones read in populateRecyclerFromArguments and onResume.
            arguments.putSerializable("subcategoryid", categories)
            arguments.putString("subcategorytoolbartext", categories.toolbarTitle)
            arguments.putString("categoryid", categories.categoryId)
            newFragment.arguments = arguments
            categoryFragment.swapFragment(newFragment)
        }

    }
}
