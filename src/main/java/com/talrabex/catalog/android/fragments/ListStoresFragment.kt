/*
 * Shows the shared store list as a child screen of StoresFragment. Whenever the activity-scoped
 * StoresViewModel publishes stores, the observer orders them and packs them into a Bundle. It then
 * swaps a ListStoresContentFragment into the parent's container. The observer is attached in
 * onViewCreated and removed in onDestroyView, so onViewCreated must run first for viewModel to be
 * set.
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

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.data.commerceconnector.LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore
import com.talrabex.catalog.android.locationservice.LocationProvider
import com.talrabex.catalog.android.viewmodels.StoresViewModel

class ListStoresFragment : Fragment() {

    private lateinit var viewModel: StoresViewModel

    /**
     * Its ordinal, not its name, goes into the arguments, so reordering the constants changes what
     * the content fragment reads.
     */
    enum class StoreSelectionLevel{
        Cities, Stores
    }

    /**
     * Observer for our live stores request
     */
    private val observer: Observer<List<LocalStore>> = object : Observer<List<LocalStore>> {
        // Every update is shown at the Cities level.
        override fun onChanged(stores: List<LocalStore>) {
            displayStores(StoreSelectionLevel.Cities, stores)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stores_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { activity ->
            viewModel = ViewModelProviders.of(activity).get(StoresViewModel::class.java)
            // Because the activity is the lifecycle owner, the observer outlives this view, which
            // is why onDestroyView removes it explicitly.
            viewModel.stores.observe(activity, observer)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.stores.removeObserver(observer)
    }

    private fun displayStores(level: StoreSelectionLevel, stores: List<LocalStore>) {

        val userLocation = LocationProvider.location?.value

        // Nearest stores first when the device location is known, otherwise by city
        val orderedStores = if(userLocation != null){
            // Each store is keyed by the distance from the device to the location that
            // nearestStore returns for it.
            stores.sortedWith(compareBy { getDistance(it.nearestStore(userLocation), userLocation) })
        }else{
            // Uses the first address entry, so each store needs at least one.
            stores.sortedBy { it.addressInfo[0].city }
        }

        val fragment = ListStoresContentFragment()
        val bundle = Bundle()
        bundle.putInt(StoreSelectionLevel::class.java.simpleName, level.ordinal)
        // The count lets the reader loop over indexed keys; for three stores the keys are
        // LocalStore_0, LocalStore_1 and LocalStore_2, in sorted order.
        bundle.putInt(LocalStore::class.java.simpleName, stores.size)
        for (i in orderedStores.withIndex()){
            bundle.putSerializable(LocalStore::class.java.simpleName+"_"+i.index,i.value)
        }
        fragment.arguments = bundle

        StoresFragment.instance.childFragmentManager.beginTransaction()
            .replace(R.id.fragment_stores_list_container, fragment)
            .addToBackStack(StoreSelectionLevel::class.java.simpleName + ":" + fragment.hashCode())
            .commit()
    }

    private fun getDistance(storeLocation: Location, deviceLocation: Location):Float{
        return deviceLocation.distanceTo(storeLocation)
    }
}
