/*
 * Hosts a SupportMapFragment and, once the map is ready, configures it and publishes it through
 * the activity-scoped StoresViewModel. onViewCreated fetches the ViewModel before requesting the
 * map, so onMapReady can store the map into viewModel.gMap. Taps on the map or on a marker dismiss
 * the keyboard and clear the search focus of StoresFragment.instance.
 */
package com.talrabex.catalog.android.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.extensions.hideKeyboard
import com.talrabex.catalog.android.viewmodels.StoresViewModel

class MapStoresFragment : Fragment(), OnMapReadyCallback {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stores_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { activity ->
            viewModel = ViewModelProviders.of(activity).get(StoresViewModel::class.java)
        }
        setupMap()
    }

    private fun setupMap() {
        val mapFragment = childFragmentManager.findFragmentById(R.id.fragment_stores_map) as SupportMapFragment
        // The map arrives later through onMapReady on this fragment.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap?) {
        map?.let { gMap ->

            val permissionList = listOf<String>(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)

            // From Android M onward, both fine and coarse location must be granted at runtime
            // before the my-location layer is enabled; earlier versions enable it directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (permissionList
                            .all { permission -> requireActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED }) {
                    gMap.isMyLocationEnabled = true
                }
            } else {
                gMap.isMyLocationEnabled = true
            }

            // The location dot stays visible, but the built-in recenter button is hidden.
            gMap.uiSettings.isMyLocationButtonEnabled = false

            gMap.setOnMapClickListener {
                StoresFragment.instance.view?.hideKeyboard()
                StoresFragment.instance.searchView.clearFocus()
            }

            gMap.setOnMarkerClickListener {
                StoresFragment.instance.view?.hideKeyboard()
                StoresFragment.instance.searchView.clearFocus()
                // Returning false lets the map run its default marker handling after this
                // listener.
                false // false if we want default actions
            }

            // Setting a LiveData value requires the main thread, which is where the map callback
            // runs.
            viewModel.gMap.value = gMap

        } // end map
    }

    private lateinit var viewModel: StoresViewModel

}
