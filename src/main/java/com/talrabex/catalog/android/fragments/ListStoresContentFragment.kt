/*
 * Shows one level of a store picker, either distinct cities or individual stores, built from
 * LocalStore objects packed into the fragment's arguments. onViewCreated sets up the recycler,
 * subscribes the adapter to the shared search text, then decodes the arguments, sorts, maps the
 * stores to filter items and publishes the level's placeholder and flag to the view model. Tapping
 * a city calls displayStores, which packs that city's stores into a new bundle and replaces this
 * fragment in StoresFragment's child container on the back stack. displayStores and
 * setupFromArguments must agree on one bundle layout: the level ordinal, a count, and indexed
 * serialized stores.
 */
package com.talrabex.catalog.android.fragments

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.adapters.StoreFilterAdapter
import com.talrabex.catalog.android.adapters.StoreFilterItemData
import com.talrabex.catalog.android.adapters.StoreFilterItemType
import com.talrabex.catalog.android.data.commerceconnector.LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore
import com.talrabex.catalog.android.extensions.distanceToDestinationInText
import com.talrabex.catalog.android.extensions.toLatLng
import com.talrabex.catalog.android.extensions.toLocation
import com.talrabex.catalog.android.fragments.ListStoresFragment.StoreSelectionLevel
import com.talrabex.catalog.android.locationservice.LocationProvider
import com.talrabex.catalog.android.viewmodels.StoresViewModel

class ListStoresContentFragment : Fragment() {

    /**
     * Activity-scoped, so the placeholder and level flag written here reach other fragments of the
     * same activity; assigned only when activity is non-null.
     */
    private lateinit var viewModel: StoresViewModel
    private lateinit var localStores: List<LocalStore>
    private lateinit var selectionLevel: StoreSelectionLevel

    /**
     * Lazy because requireContext needs an attached fragment; first built in setupRecycler.
     */
    private val storeFilterAdapter by lazy { StoreFilterAdapter(requireContext()) }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stores_content_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(StoresViewModel::class.java)
        }
        // setupFromArguments writes to viewModel, so it must run after the assignment above;
        // viewLifecycleOwner in setupListeners is available from this callback onward.
        setupRecycler()
        setupListeners()
        setupFromArguments()
    }

    private fun setupRecycler() {
        view?.let {
            val recycler = it.findViewById<RecyclerView?>(R.id.fragment_stores_recycler)
            recycler?.let { recycler ->
                recycler.apply {
                    addItemDecoration(DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL))
                    layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
                    adapter = storeFilterAdapter
                }
            }
        }
    }

    private fun setupFromArguments() {
        arguments?.let {
            // The level travels as an ordinal, and a missing key reads as 0, giving the first
            // constant.
            selectionLevel = StoreSelectionLevel.values()[it.getInt(StoreSelectionLevel::class.java.simpleName)]
            val localStoresArr = mutableListOf<LocalStore>()
            // Keys follow displayStores: three stores give a count of 3 under "LocalStore" and
            // entries "LocalStore_0" to "LocalStore_2".
            val localStoresArrCount = it.getInt(LocalStore::class.java.simpleName)
            for (i in 0 until localStoresArrCount) {
                localStoresArr.add(it.getSerializable(LocalStore::class.java.simpleName + "_" + i) as LocalStore)
            }
            localStores = localStoresArr
            // May be null when no location is known yet, which switches the sort below to city
            // order.
            val location = LocationProvider.location?.value

            // Nearest stores first when the device location is known, otherwise by city
            var sortedStores = location?.let { loc ->
                localStoresArr.sortedWith(Comparator<LocalStore> { store1, store2 ->
                    compareValues(getDistance(store1.nearestStore(loc), loc), getDistance(store2.nearestStore(loc), loc))
                })
            } ?: localStoresArr.sortedWith(compareBy<LocalStore> { store -> store.addressInfo[0].city })

            // If we are filtering for cities, get unique elements
            if (selectionLevel == StoreSelectionLevel.Cities) {
                // HashSet.add returns false for a city already seen, so only the first store of
                // each city in sorted order is kept; [A Paris, B Lyon, C Paris] becomes [A, B].
                val citySet = HashSet<String?>()
                sortedStores = sortedStores.filter { store -> citySet.add(store.addressInfo[0].city) }
            }

            val filterItems = sortedStores.map { store ->
                when (selectionLevel) {
                    StoreSelectionLevel.Stores -> StoreFilterItemData(
                            title = store.name,
                            distance = getDistanceInText(store.geoInfo[0].position().toLocation()),
                            position = store.geoInfo[0].position().toLocation(),
                            onClick = View.OnClickListener {
                                // A store row hands the chosen store to StoresFragment's product
                                // detail display.
                                StoresFragment.instance.displayProductDetail(store, requireContext())
                            },
                            itemType = StoreFilterItemType.Store
                    )
                    // A city row's distance uses the kept store's first position, while its map
                    // position comes from the closest store in that city across the full
                    // unfiltered list.
                    StoreSelectionLevel.Cities -> StoreFilterItemData(
                            title = store.addressInfo[0].city,
                            distance = getDistanceInText(store.geoInfo[0].position().toLocation()),
                            position = closestStoreInGeoLocation(selectionLevel, store.addressInfo[0].city, localStoresArr),
                            onClick = View.OnClickListener {
                                // Show filtered store list
                                displayStores(StoreSelectionLevel.Stores, localStores.filter { localStore ->
                                    localStore.addressInfo[0].city == store.addressInfo[0].city
                                })
                            },
                            itemType = StoreFilterItemType.City
                    )
                }
            }
            // The adapter's header string follows the level; the items already carry their own
            // click handlers.
            storeFilterAdapter.setData(
                    when (selectionLevel) {
                        StoreSelectionLevel.Cities -> getString(R.string.select_city)
                        StoreSelectionLevel.Stores -> getString(R.string.select_store)
                    },
                    filterItems
            )
            when (selectionLevel) {
                // The flag tells observers whether the store level or the city level is showing,
                // and the placeholder hint changes to match.
                StoreSelectionLevel.Cities -> {viewModel.placeholderText.value = getString(R.string.enter_city);viewModel.isStoresSelectionsLevel.value = false}
                StoreSelectionLevel.Stores -> {viewModel.placeholderText.value = getString(R.string.enter_store);viewModel.isStoresSelectionsLevel.value = true}
                else -> {}
            }
        }
    }

    /**
     * Returns null when the device location is unknown, so the row shows no distance.
     */
    private fun getDistanceInText(storeLocation: Location): String? {
        val location = LocationProvider.location?.value
        return location?.let { userLocation ->
            storeLocation.distanceToDestinationInText(userLocation, requireContext())
        }
    }

    /**
     * Uses the device location, or StoresFragment's default location when none is known, then
     * keeps the stores whose first address city equals name and returns the nearest location of
     * whichever store lies closest.
     */
    private fun closestStoreInGeoLocation(level: StoreSelectionLevel, name: String, stores: List<LocalStore>): Location {
        val location = LocationProvider.location?.value?.toLatLng()
                ?: StoresFragment.instance.getDefaultLocation().toLatLng()
        if (location != null) {
            val closestStore = stores.filter { store: LocalStore ->
                val addressInfo = store.addressInfo[0]
                when (level) {
                    // Only the city level is handled; any other level throws while the filter
                    // runs.
                    StoreSelectionLevel.Cities -> {
                        addressInfo.city == name
                    }
                    else -> throw Exception("Unexpected selection level")
                }
            }.minByOrNull { store ->
                return@minByOrNull store.nearestStore(location.toLocation()).distanceTo(location.toLocation())
            }
            // Null only when no store matched name; here name always comes from a store in the
            // same list, so a match exists.
            closestStore?.let {
                return it.nearestStore(location.toLocation())
            }
        }
        // Reached when no store matched the city name.
        throw Exception("Failed ot get closest store in geo location")
    }

    /**
     * Location.distanceTo gives metres; the sort comparator in setupFromArguments uses it to put
     * the nearest stores first.
     */
    internal fun getDistance(storeLocation: Location, deviceLocation: Location): Float? {
        return deviceLocation.distanceTo(storeLocation)
    }

    /**
     * The observer follows this fragment's view, so it goes with the view when another level
     * replaces this one or the list is left.
     */
    private fun setupListeners() {
        activity?.let {
            ViewModelProviders.of(it).get(StoresViewModel::class.java)
                    .searchText.observe(viewLifecycleOwner, Observer { storeSearchText ->
                        storeFilterAdapter.searchFilterData(storeSearchText)

                    })
        }
    }

    internal fun displayStores(level: StoreSelectionLevel, stores: List<LocalStore>) {
        val fragment = ListStoresContentFragment()
        val arg = Bundle().apply {
            // Stored by ordinal, so reordering the enum constants changes which level an existing
            // bundle decodes to.
            putInt(StoreSelectionLevel::class.java.simpleName, level.ordinal)
            putInt(LocalStore::class.java.simpleName, stores.size)
            // Each store is serialized under its own indexed key, matching the loop in
            // setupFromArguments.
            stores.forEachIndexed { index, localStore ->
                putSerializable(LocalStore::class.java.simpleName + "_" + index, localStore)
            }
        }
        fragment.arguments = arg
        // Replacing this fragment in StoresFragment's child container and adding it to the back
        // stack lets Back return to the city list; the hashCode makes each back stack entry name
        // distinct.
        StoresFragment.instance.childFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_stores_list_container, fragment)
                .addToBackStack(StoreSelectionLevel::class.java.simpleName + ":" + fragment.hashCode())
                .commit()
    }
}
