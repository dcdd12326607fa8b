/*
 * Lists recommended products in a vertical RecyclerView. The activity-scoped SearchViewModel's
 * recommendedData is mapped into PromotionsItemData rows, each with the product's name, the image
 * found through its first image key, and a click listener. A tap logs the interaction to Firebase
 * Analytics and asks MainActivity to display the product by articleId, or logs an error and shows
 * a message when that id is empty. The observer is tied to viewLifecycleOwner, so it is dropped
 * with the view, and a recreated view registers a new one.
 */
package com.talrabex.catalog.android.fragments.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.adapters.PromotionsAdapter
import com.talrabex.catalog.android.adapters.PromotionsItemData
import com.talrabex.catalog.android.data.RecommendedProduct
import com.talrabex.catalog.android.extensions.logProductError
import com.talrabex.catalog.android.extensions.logPromotionInteraction
import com.talrabex.catalog.android.extensions.showError

/**
 * The home tab's first content: the recommended products, each with its name and first image. A
 * tap opens that product.
 */
class SearchPromotionFragment : Fragment() {
    private val adapter = PromotionsAdapter()

    /**
     * Scoped to the activity, like SearchFragment's, so the recommendations are fetched once.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(SearchViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_promotion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = view.findViewById<RecyclerView>(R.id.search_promotion_recycler)
        recycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recycler.adapter = adapter

        // Null data or null products give an empty list; a product with no images, or whose first
        // image key is missing from imageMap, gets a null image.
        viewModel.recommendedData.observe(viewLifecycleOwner, Observer { data ->
            adapter.items = data?.products.orEmpty().map { product ->
                PromotionsItemData(
                    product.name,
                    product.images?.firstOrNull()?.let { product.imageMap[it] },
                    View.OnClickListener { openProduct(product) }
                )
            }
        })
        // Fetches only while no recommendations are held, so a failed load is retried here.
        viewModel.retrieveRecommendedArticles()
    }

    private fun openProduct(product: RecommendedProduct) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        // The interaction is logged before the id is checked, so taps on products without an
        // articleId are counted too.
        firebaseAnalytics.logPromotionInteraction(product)
        if (product.articleId.isEmpty()) {
            firebaseAnalytics.logProductError(product, "missing articleId", "searchPageItemClick")
            showError(R.string.failed_open_product)
        } else {
            (activity as MainActivity).displayProduct(product.articleId)
        }
    }
}
