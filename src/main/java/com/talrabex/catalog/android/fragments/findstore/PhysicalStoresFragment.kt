/*
 * Shows a list of physical stores for a product: stores reported in stock come first, followed by
 * all other stores, and each section is sorted by distance to the user's last known location, or
 * by title when no location is known. onResume refreshes the location and, while nothing is loaded
 * yet, shows a loading fragment and asks the shared FindStoreViewModel for in-stock stores. The
 * observer on that result fills the inStockStores and notInStockStores buckets, then merges the
 * activity-wide store list from StoresViewModel. sortStores appends both buckets into
 * allPhysicalStoreData, and the adapter receives one deduplicated copy. Tapping a row opens a
 * detail fragment.
 */
package com.talrabex.catalog.android.fragments.findstore

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.adapters.PhysicalStoreData
import com.talrabex.catalog.android.adapters.PhysicalStoresAdapter
import com.talrabex.catalog.android.data.commerceconnector.LocalStoreApiResponse
import com.talrabex.catalog.android.data.commerceconnector.ProductLocalStores
import com.talrabex.catalog.android.extensions.distanceToDestinationInText
import com.talrabex.catalog.android.extensions.getAddressInfo
import com.talrabex.catalog.android.extensions.getDestination
import com.talrabex.catalog.android.extensions.toLocation
import com.talrabex.catalog.android.fragments.FindStoreFragment
import com.talrabex.catalog.android.fragments.LoadingFragment
import com.talrabex.catalog.android.fragments.LocalStoreDetailFragment
import com.talrabex.catalog.android.locationservice.LocationProvider
import com.talrabex.catalog.android.viewmodels.FindStoreViewModel
import com.talrabex.catalog.android.viewmodels.StoresViewModel

class PhysicalStoresFragment : Fragment() {

    /**
     * Shared with the parent, so the parent fragment must be a FindStoreFragment; the lazy
     * delegate defers the cast until first use, after attachment.
     */
    val viewModel: FindStoreViewModel by lazy { (requireParentFragment() as FindStoreFragment).viewModel }

    private val physicalStoresAdapter by lazy { PhysicalStoresAdapter(requireContext()) }
    private var loadingFragment: LoadingFragment? = null
    /**
     * Merged result in display order, built only by sortStores; the two lists below are the
     * in-stock and not-in-stock buckets feeding it.
     */
    private val allPhysicalStoreData = mutableListOf<PhysicalStoreData>()
    private val inStockStores = mutableListOf<PhysicalStoreData>()
    private val notInStockStores = mutableListOf<PhysicalStoreData>()
    private var sharedPreference: SharedPreferences? = null
    private var currentLocation: Location? = null
    /**
     * Activity-scoped, so a store list already loaded by another screen in the same activity is
     * reused instead of fetched again.
     */
    private lateinit var storesViewModel: StoresViewModel
    val TAG = "PhysicalStoresFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_local_stores, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupView()
        activity?.let {
            storesViewModel =
                ViewModelProviders.of(it).get(StoresViewModel::class.java)
        }
        // Observers are registered after storesViewModel is assigned because their callback
        // reaches getAllStores, which reads it.
        setupObservers()
    }

    override fun onResume() {
        super.onResume()
        // A location refresh is attempted only once the user has been asked before and permission
        // and location services are both available; its result reaches currentLocation through the
        // LocationProvider.location observer.
        if (haveAskedForePosition()) {
            if (LocationProvider.checkPermissions() && LocationProvider.isLocationEnabled()) {
                LocationProvider.getLastLocation()
            }
        } else {
            (activity as MainActivity).requestPermissions()
        }

        // The fetch runs only while nothing has been merged, so returning to this fragment does
        // not load again or append duplicates.
        if (allPhysicalStoreData.isEmpty()) {
            showLoadingBar()
            viewModel.getInStockStores()
        }
    }

    /**
     * Reads the "haveAsked" flag from the "askedForPosition" preferences, defaulting to false;
     * nothing here writes it.
     */
    private fun haveAskedForePosition(): Boolean {
        sharedPreference =
            requireActivity().getSharedPreferences(
                "askedForPosition",
                Context.MODE_PRIVATE
            )
        return sharedPreference!!.getBoolean("haveAsked", false)
    }

    /**
     * The new LoadingFragment is kept in loadingFragment so hideLoadingBar can remove that same
     * instance.
     */
    private fun showLoadingBar() {
        val mainActivity = activity as MainActivity
        mainActivity.currentChildFragmentManager?.apply {
            beginTransaction()
                ?.replace(
                    R.id.fragment_product_loading_container,
                    LoadingFragment().also { loadingFragment = it })
                ?.commit()
        }
    }

    /**
     * Does nothing when no loading fragment is showing, and clearing the reference makes repeated
     * calls harmless.
     */
    private fun hideLoadingBar() {
        loadingFragment?.let { loadingFragment ->
            val mainActivity = activity as MainActivity
            mainActivity.currentChildFragmentManager?.apply {
                beginTransaction()
                    ?.remove(loadingFragment)
                    ?.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    ?.commit()
            }
            this.loadingFragment = null
        }
    }

    private fun setupToolbar() {
        (parentFragment?.activity as MainActivity).supportActionBar?.title =
            requireContext().getString(R.string.find_store)
    }

    private fun setupView() {
        // The recycler is found through the activity's view hierarchy, and it is given a vertical
        // layout, divider lines and the single lazily created adapter.
        requireActivity().findViewById<RecyclerView>(R.id.physical_store_recycler).also {
            it.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            it.addItemDecoration(
                DividerItemDecoration(
                    requireContext(),
                    DividerItemDecoration.VERTICAL
                )
            )
            it.adapter = physicalStoresAdapter
        }
    }

    /**
     * Uses stores already held by StoresViewModel when present; otherwise it loads them and merges
     * from the observer, which runs again on every later emission.
     */
    private fun getAllStores() {
        val stores = storesViewModel.stores.value
        if (stores != null) {
            addRestOfTheStores(stores)
        } else {
            storesViewModel.loadStores()
            storesViewModel.stores.observe(this, {
                addRestOfTheStores(it)
            })
        }
    }

    /**
     * Buckets are emptied before observers start, so a recreated view does not carry entries over;
     * the location observer only records the latest fix for later distance text and sorting.
     */
    private fun setupObservers() {
        allPhysicalStoreData.clear()
        notInStockStores.clear()
        inStockStores.clear()
        LocationProvider.location?.observe(this, {
            currentLocation = it
        })

        viewModel.inStockPhysicalStores.observe(
            this,

            { inStockLocalStores ->
                inStockLocalStores?.let {
                    // A null result skips adding product stores, but the full store list is still
                    // merged below.
                    addInStockStores(it)
                }
                getAllStores()
            }
        )
    }

    /**
     * Each store becomes a not-in-stock entry. The distance text always uses the first geoInfo
     * point, while location is the geoInfo point nearest the user when a location is known. For
     * example, with points A at 5 km and B at 2 km, location is B but the text describes A;
     * without a location, both use A.
     */
    private fun addRestOfTheStores(stores: List<LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore>) {
        stores.forEach { store ->
            notInStockStores.add(
                PhysicalStoreData(
                    id = store.id,
                    title = store.name,
                    distance = getDistance(
                        store.geoInfo[0].position().toLocation()
                    ),
                    location = currentLocation?.let { currentLocation ->
                        store.geoInfo.minByOrNull {
                            it.position().toLocation().distanceTo(currentLocation)
                        }?.position()?.toLocation()
                    } ?: store.geoInfo[0].position().toLocation(),
                    onClick = {
                        displayStoreDetail(store)
                    },
                    inStock = false,
                )
            )
        }

        // In-stock entries are sorted and appended first, which places them above the rest in the
        // merged list.
        sortStores(inStockStores)
        sortStores(notInStockStores)

        hideLoadingBar()

        // The adapter is filled only while it is empty, so later emissions still grow the lists
        // but do not change what is shown. distinctBy keeps the first entry per id in merged
        // order, so an in-stock entry wins over a later duplicate.
        if (physicalStoresAdapter.itemCount == 0) {
            val seen = allPhysicalStoreData.distinctBy {
                it.id
            }
            physicalStoresAdapter.setData(
                seen
            )
        }
    }

    /**
     * Returns null whenever no location is known, so rows and the detail screen then show no
     * distance.
     */
    private fun getDistance(location: Location): String? {
        return if (currentLocation != null) {
            location.distanceToDestinationInText(
                currentLocation!!,
                requireContext()
            )
        } else {
            null
        }
    }

    /**
     * Flattens every result group's stores, skipping null groups and null store lists. Rows built
     * here open their detail through MainActivity using the parent fragment's id, while the
     * general store list uses this fragment's own displayStoreDetail.
     */
    private fun addInStockStores(stores: ProductLocalStores) {
            // get the local stores of every result group
            val localStores = stores.resultGroups.groups.map { it.localStores }

            // select a simple list of stores
            val multipleStores = mutableListOf<ProductLocalStores.ResultGroups.ResultGroup.LocalStores.LocalStore>()
            localStores.forEach {
                val groupStores = it?.stores
                // A group with null stores has none to add.
                if (groupStores != null) {
                    multipleStores.addAll(groupStores)
                }
            }

            val filteredStores =
                multipleStores.map { store ->
                    PhysicalStoreData(
                        id = store.id,
                        title = store.name,
                        distance = getDistance(
                            store.geoInfo[0].position().toLocation()
                        ),
                        location = currentLocation?.let { currentLocation ->
                            store.geoInfo.minByOrNull {
                                it.position().toLocation().distanceTo(currentLocation)
                            }?.position()?.toLocation()
                        } ?: store.geoInfo[0].position().toLocation(),
                        onClick = {
                            (activity as MainActivity).displayStoreDetail(
                                this@PhysicalStoresFragment.parentFragment!!.id,
                                store
                            )
                        },
                        inStock = checkIfAvailable(store)
                    )
                }

            // from filtered stores move the in stock stores to their own list
            filteredStores.forEach {
                if (it.inStock) {
                    inStockStores.add(it)
                } else {
                    notInStockStores.add(it)
                }
            }
    }

    /**
     * Only the first availability entry of the first offer is checked; statuses "1" and "2" count
     * as in stock, and any other value, including a missing one, does not.
     */
    private fun checkIfAvailable(store: ProductLocalStores.ResultGroups.ResultGroup.LocalStores.LocalStore): Boolean {
        val available =
            store.offerInfo.offers?.firstOrNull()?.availabilityInfo.let { availabilityInfo ->
                availabilityInfo?.firstOrNull()?.status
            }
        return if (available != null)
            when (available) {
                "0" -> false
                "1" -> true
                "2" -> true
                "3" -> false
                else -> false
            }
        else
            false
    }

    /**
     * Sorts in place by the distance from each entry's chosen location to the user, or
     * alphabetically by title without a location. The sorted entries are then appended to
     * allPhysicalStoreData, so the order of calls decides the section order.
     */
    private fun sortStores(stores: MutableList<PhysicalStoreData>) {
        if (currentLocation != null) {
            stores.sortWith(Comparator { o1, o2 ->
                compareValues(
                    o1.location?.distanceTo(currentLocation!!),
                    o2.location?.distanceTo(currentLocation!!)
                )
            })
        } else {
            stores.sortWith(compareBy { it.title })
        }

        stores.forEach {
            allPhysicalStoreData.add(it)
        }
    }

    /**
     * Packs name, address, distance and direction into arguments; the distance key is the simple
     * name of Location and the value is null when no location is known.
     */
    private fun displayStoreDetail(store: LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore) {
        val activity = getActivity() as MainActivity

        val transaction = activity.currentChildFragmentManager?.beginTransaction()
        // Without a child fragment manager, the tap does nothing.
        if (transaction != null) {
            val parentId = this@PhysicalStoresFragment.parentFragment!!.id
            val localStoreDetailFragment = LocalStoreDetailFragment()
            val bundle = Bundle()
            bundle.putString("name", store.name)
            bundle.putString(
                "addressInfo",
                localStoreDetailFragment.getAddressInfo(store, activity)
            )
            bundle.putString(
                Location::class.java.simpleName,
                getDistance(store.geoInfo[0].position().toLocation())
            )
            bundle.putString(
                "direction",
                localStoreDetailFragment.getDestination(store)
            )
            localStoreDetailFragment.arguments = bundle
            // The detail replaces the content of the container whose id is the parent fragment's
            // id, and the back stack entry lets Back return to the list.
            transaction.replace(parentId, localStoreDetailFragment)
                .addToBackStack(LocalStoreDetailFragment::class.java.simpleName)
                .commit()
        }
    }
}
