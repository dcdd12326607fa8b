/*
 * Lists the online shops that have a product, using the in-stock online stores held by the view
 * model of the parent FindStoreFragment. When the view is created, setupView clears the list and
 * creates the adapter and recycler reference. Then onResume, but only while the list is still
 * empty, turns the view model's data into OnlineStoreData rows. A shop is kept only when its first
 * offer has a deep link, and its row carries an action that opens that link. If no shop qualifies,
 * the not_in_stock_online view is shown and the recycler is left unconfigured.
 */
package com.talrabex.catalog.android.fragments.findstore

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.adapters.OnlineStoreData
import com.talrabex.catalog.android.adapters.OnlineStoresAdapter
import com.talrabex.catalog.android.data.commerceconnector.ProductOnlineStores
import com.talrabex.catalog.android.fragments.FindStoreFragment
import com.talrabex.catalog.android.viewmodels.FindStoreViewModel

class OnlineStoresFragment : Fragment() {

    /**
     * The lookup is lazy, so the parent fragment is first reached in onResume, once the fragment
     * is attached. The cast throws if the parent is not a FindStoreFragment.
     */
    private val viewModel: FindStoreViewModel by lazy { (requireParentFragment() as FindStoreFragment).viewModel }
    private lateinit var onlineShopRecycler: RecyclerView
    private val allOnlineStoresData: MutableList<OnlineStoreData> = mutableListOf()
    private lateinit var onlineStoresAdapter: OnlineStoresAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_online_stores, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
    }

    override fun onResume() {
        super.onResume()
        // Because of the empty check, later resumes do not append the same shops again or add
        // another divider. The list is cleared only when setupView runs for a new view.
        if (allOnlineStoresData.isEmpty()) {
            val productStoresData = viewModel.inStockOnlineStores.value
            if (productStoresData != null) {
                val resultGroups = productStoresData.resultGroups
                if (!resultGroups.isNullOrEmpty()) {
                    // Only the first group's header is checked, and a missing header or amount
                    // counts as 0. In that case nothing is added, and the visibility of
                    // not_in_stock_online stays as it is.
                    if ((resultGroups[0].resultGroupHeader?.resultAmount ?: 0) > 0) {
                        addInStockStores(productStoresData)
                    }
                }
            }
        }
    }

    private fun setupView() {
        // A new view starts with an empty list, so onResume fills and sets up its recycler.
        allOnlineStoresData.clear()
        onlineStoresAdapter = OnlineStoresAdapter(requireContext())
        // The recycler is found through the activity's view hierarchy, not through this fragment's
        // view.
        onlineShopRecycler = requireActivity().findViewById(R.id.fragment_online_stores_recycler)
    }

    private fun addInStockStores(inStockOnlineStores: ProductOnlineStores) {
        // Shops from every result group are flattened into one sequence, and for each shop only
        // its first offer is used. For example, shop A with a link and shop B without offers give
        // one row, for A.
        inStockOnlineStores.resultGroups
            .flatMap { resultGroup -> resultGroup.onlineShops }.map { onlineShop ->
                run {
                    val offerInfo = onlineShop.offerInfo
                    val offers = offerInfo.offers
                    if (!offers.isNullOrEmpty()) {
                        val deepLink = offers[0].deepLink
                        if (deepLink.isNullOrEmpty()) {

                        } else {
                            allOnlineStoresData.add(
                                OnlineStoreData(
                                    onlineShop.id,
                                    onlineShop.name,
                                    {
                                        // The deep link is captured here and opened only when the
                                        // stored lambda is called.
                                        openWebSite(deepLink)
                                    },
                                    checkIfAvailable(onlineShop)
                                )
                            )
                        }
                    }
                }
            }

        if (allOnlineStoresData.isEmpty()) {
            requireView().findViewById<View>(R.id.not_in_stock_online).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.not_in_stock_online).visibility = View.GONE
            setupRecycler()
        }
    }

    /**
     * This runs only after at least one row was collected, so the adapter never receives an empty
     * list from here.
     */
    private fun setupRecycler() {
        onlineShopRecycler.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.VERTICAL,
            false
        )
        onlineShopRecycler.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
            )
        )
        onlineShopRecycler.adapter = onlineStoresAdapter
        onlineStoresAdapter.setData(allOnlineStoresData)
    }

    /**
     * The status of the first availability entry of the first offer decides availability. Missing
     * offers, missing availability info or an empty status become null, which gives false; "1" or
     * "2" gives true and "3" gives false.
     */
    private fun checkIfAvailable(store: ProductOnlineStores.ResultGroup.OnlineShop): Boolean {
        val offerInfo = store.offerInfo
        val offers = offerInfo.offers
        val statusCode = if (offers.isNullOrEmpty()) null
        else {
            val availabilityInfo = offers[0].availabilityInfo
            if (availabilityInfo.isNullOrEmpty()) null
            else {
                val status = offers[0].availabilityInfo[0].status
                if (status.isNullOrEmpty()) null else status
            }
        }
        return when (statusCode) {
            "1", "2" -> {
                true
            }
            else -> {
                false
            }
        }
    }

     fun openWebSite(deepLink: String) {
        // The deep link is parsed as-is and handed to whichever app handles ACTION_VIEW for that
        // URI.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
        startActivity(intent)
    }

}
