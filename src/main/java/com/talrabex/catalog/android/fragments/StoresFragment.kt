/*
 * Shows stores as pins on a Google map kept in an activity-scoped StoresViewModel, alongside a
 * search field and a locate button. When a map arrives, the fragment loads stores if none are
 * cached, then setupMap pins each store at its position nearest the user (or a fixed default
 * location). It remembers which pin belongs to which store so an info-window click can open a
 * detail fragment. Search text moves the camera to matching stores, and clearing the text returns
 * to the user or to the bounds of all stores. On resume, the fragment asks for location permission
 * once, then turns on the my-location layer when a fix exists. The companion tracks the fragment
 * attached last.
 */
package com.talrabex.catalog.android.fragments

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.activities.SettingsLevel
import com.talrabex.catalog.android.data.commerceconnector.LocalStoreApiResponse
import com.talrabex.catalog.android.extensions.distanceToDestinationInText
import com.talrabex.catalog.android.extensions.getAddressInfo
import com.talrabex.catalog.android.extensions.getDestination
import com.talrabex.catalog.android.extensions.toLatLng
import com.talrabex.catalog.android.extensions.toLocation
import com.talrabex.catalog.android.locationservice.LocationProvider
import com.talrabex.catalog.android.utils.Logging
import com.talrabex.catalog.android.viewmodels.StoresViewModel

/**
 * The host must be MainActivity, because several handlers cast activity to it and would throw
 * ClassCastException otherwise.
 */
class StoresFragment : LunaBaseFragment() {
    val TAG = "StoresFragment"
    /**
     * Zoom used for search hits, for the user's position when searching is cleared, and in
     * setupMap when a fix is known.
     */
    private val searchZoomLevel = 10F
    /**
     * Density-independent padding, scaled by densityDpi / DENSITY_DEFAULT (160) before use; at 480
     * dpi, 25 * 480 / 160 = 75 pixels.
     */
    private val mapBoundsPadding = 25
    /**
     * Passed unscaled to newLatLngBounds as pixels when framing the user and the nearest store
     * together.
     */
    private val closestStorePadding = 200

    /**
     * Maps each pin added in setupMap to its store, so the info-window listener can find the store
     * from the clicked Marker; this class only ever adds entries.
     */
    private var createdMarkers:
        MutableMap<Marker, LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore>
        = mutableMapOf()
    /**
     * Holds the last all-stores bounds update built by setupMap when no location fix was known.
     */
    private lateinit var cameraUpdate: CameraUpdate

    /**
     * A host-activity view that displayProductDetail makes visible and fills with the store detail
     * fragment.
     */
    private lateinit var productDetailContainer: FrameLayout
    private var searchButton: AppCompatImageButton? = null
    lateinit var searchView: SearchView
    /**
     * Created in setupTabContent; both camera helpers read its isMapFragmentVisible, so they must
     * not run before setupTabContent.
     */
    lateinit private var tabFragment: StoresTabFragment
    /**
     * Makes setupTabContent create and commit the tab fragment once per fragment instance; only
     * onDestroy resets it.
     */
    private var added: Boolean = false

    // Tracks whether the camera has been moved to a specific position.
    private var moveToStartPos = false

    /**
     * Scoped to the activity, so the map, stores, search text and placeholder outlive this
     * fragment's view and are shared with anything else using the same activity's provider.
     */
    private lateinit var viewModel: StoresViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_stores, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            viewModel = ViewModelProviders.of(it).get(StoresViewModel::class.java)
        }

        // Order matters: setupView assigns searchView before setupSearchView attaches listeners to
        // it, and setupTabContent creates tabFragment, which the camera helpers read later.
        setupMapListener()
        setupView()
        setupSearchView()
        setupTabContent()
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).toolbar.removeAllViews()
        (requireActivity() as MainActivity).updateToolbar()

        // Runs on every resume, so coming back from the settings screens opened by the search
        // button rechecks permission and device location.
        askForLocationAccess()
    }

    // Preferences holding whether location permission has already been asked for.
    private var sharedPreference: SharedPreferences? = null

    /**
     * Reads the boolean "haveAsked" from the "askedForPosition" preferences, which this class
     * never writes. While it is false, MainActivity.requestPermissions is called. Once it is true,
     * the method observes whether device location is on; when it is and permission is granted, it
     * requests the last location and enables the map's my-location layer on the first non-null
     * fix.
     */
    private fun askForLocationAccess() {
        sharedPreference =
            requireActivity().getSharedPreferences("askedForPosition", Context.MODE_PRIVATE)

        sharedPreference?.let {
            if (!it.getBoolean("haveAsked", false)) {
                (activity as MainActivity).requestPermissions()
            } else {
                // Each resume and each emission replaces the observers of the one before, so one
                // of each is kept per view.
                LocationProvider.isLocationEnabledOnDevice()
                    .apply { removeObservers(viewLifecycleOwner) }
                    .observe(
                        viewLifecycleOwner,
                        Observer { isLocationEnabledOnDevice ->
                            if (isLocationEnabledOnDevice && LocationProvider.checkPermissions()) {
                                LocationProvider.getLastLocation()

                                LocationProvider.location?.removeObservers(viewLifecycleOwner)
                                LocationProvider.location?.observe(
                                    viewLifecycleOwner,
                                    Observer { location ->
                                        // Location may be null.
                                        location?.let {
                                            // Does nothing while the view model has no map yet.
                                            viewModel.gMap.value?.isMyLocationEnabled = true
                                        }
                                    }
                                )
                            }
                        }
                    )
            }
        }
    }

    /**
     * Views are looked up in the host activity, not in this fragment's view, so these ids must
     * exist in the activity's hierarchy.
     */
    private fun setupView() {
        val hostActivity = requireActivity()
        searchView = hostActivity.findViewById(R.id.fragment_stores_search)
        val searchButton: AppCompatImageButton =
            hostActivity.findViewById(R.id.fragment_stores_search_button)

        searchButton.setOnClickListener {
            // With permission and device location both on, the method frames the user and the
            // nearest store. A missing location LiveData, a null fix, no map or no stores all
            // throw into the catch below, which shows a toast and logs.
            if (LocationProvider.checkPermissions() && LocationProvider.isLocationEnabled()) {
                try {
                    val location = LocationProvider.location?.let {
                        it.value
                    } ?: throw Exception("failed to get current location")
                    location.let {
                        zoomInToMyPositionAndNearestStore()
                        viewModel.gMap.value?.isMyLocationEnabled = true
                    }
                } catch (e: Exception) {
                    toast(R.string.failed_to_get_current_location)
                    Log.e(TAG, "Failed to get current location", e)
                }
            } else if (LocationProvider.checkPermissions() && !LocationProvider.isLocationEnabled()) {
                (activity as MainActivity).openSetting(
                    SettingsLevel.Device,
                    getString(R.string.open_device_settings)
                )
            } else if (!LocationProvider.checkPermissions() && LocationProvider.isLocationEnabled() ||
                !LocationProvider.checkPermissions() && !LocationProvider.isLocationEnabled()) {
                // The two conditions above together mean permission is missing, whatever the
                // device setting is, so the app info screen is opened for the user to grant it.
                activity?.let {
                    (activity as MainActivity).openSetting(
                        SettingsLevel.App,
                        getString(R.string.open_app_info)
                    )
                }
            }
        }
        this.searchButton = searchButton

        productDetailContainer = hostActivity.findViewById(R.id.fragment_store_product_detail_container)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Makes this fragment the one the companion's instance returns.
        current = this
        val hostActivity = requireActivity()
        // Activity.parent is only non-null for an activity embedded in another one; otherwise the
        // toolbar is left as it is.
        hostActivity.parent?.let { (it as MainActivity).setToolbarVisibility(View.GONE) }
    }

    override fun onDetach() {
        super.onDetach()
        val hostActivity = requireActivity()
        hostActivity.parent?.let { (it as MainActivity).setToolbarVisibility(View.VISIBLE) }
    }

    override fun onDestroy() {
        super.onDestroy()
        added = false
        // The identity check keeps the destruction of an older fragment from clearing a newer one
        // that registered in onAttach.
        if (current === this) current = null
    }

    private fun setupSearchView() {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Every submit and text change writes the raw query, null included, to searchText,
                // so view-model observers see it.
                viewModel.searchText.value = query

                try {
                    // The match ignores case: a store matches when the query equals an address's
                    // city or is contained in its street, e.g. "north" matches street "Northgate
                    // 4". Every geo position of every match moves the camera, so the camera ends
                    // on the last one.
                    viewModel.stores.value?.let { stores ->
                        for (store in stores) {
                            for (address in store.addressInfo) {
                                if (query?.toLowerCase() == address.city.toLowerCase() ||
                                    address.street.toLowerCase().contains(query!!.toLowerCase())) {
                                    for (geoInfo in store.geoInfo) {
                                        val target = LatLng(geoInfo.lat.toDouble(), geoInfo.lng.toDouble())
                                        moveToPosition(target, searchZoomLevel)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception in the loop ends the search with only a debug log. This
                    // includes a missing map, or a null query whose city does not match, which
                    // reaches query!!.
                    Log.d(TAG, "NO STORES IN CITY")
                }

                // Returning false lets SearchView also run its default submit handling.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                viewModel.searchText.value = newText

                val location = LocationProvider.location?.value

                // If text removed and location available: Zoom to current location.
                // If text removed otherwise: Zoom out to show all stores.
                // Before the map is ready there is no camera to move.
                if (newText.isNullOrEmpty() && viewModel.gMap.value != null) {
                    if (location != null) {
                        moveToPosition(location.toLatLng(), searchZoomLevel, true)
                    } else {
                        moveToStartPosition()
                        moveToStartPos = false
                    }
                }

                return false
            }
        })
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Logs one search event each time the field gains focus, not one per query.
                Logging.event(Logging.SEARCH_FIND_STORE, requireContext())
            }
        }
    }

    /**
     * Acts only while the map tab is visible and otherwise returns quietly. It builds bounds from
     * the user's fix (or the default location) and the nearest store so both fit inside 200 px of
     * padding. It throws when the view model has no map; the search button's handler catches this.
     */
    private fun zoomInToMyPositionAndNearestStore() {
        if (tabFragment.isMapFragmentVisible) {
            viewModel.gMap.value?.let {
                val builder = LatLngBounds.builder()
                val location = LocationProvider.location?.value ?: getDefaultLocation()
                val closestStorePos = getNearestStorePosition()
                builder
                    .include(location.toLatLng())  // Include current location.
                    .include(closestStorePos)   // Include closest store.
                val bounds = builder.build()
                it.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, closestStorePadding))
            } ?: throw Exception("failed to get google map")
        }
    }

    // Get closest store position compared to current device location.
    private fun getNearestStorePosition(): LatLng {
        // Stays unassigned when there is no fix or no store list, and the return then throws
        // UninitializedPropertyAccessException; an empty list throws NoSuchElementException from
        // first().
        lateinit var closestStore: LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore
        val location = LocationProvider.location?.let { it.value }

        location?.let { userLocation ->
            viewModel.stores.value?.let { stores ->
                closestStore = stores.sortedWith( // Sort closest to userLocation in ascending order.
                    compareBy {
                        val storeLatLng = it.geoInfo.first().position()
                        getDistance(storeLatLng.toLocation(), userLocation)
                    }
                ).first() // Get closest store in list.
            }
        }

        return closestStore.geoInfo.first().position()
    }

    /**
     * Straight-line distance in metres, computed by Location.distanceTo.
     */
    internal fun getDistance(storeLocation: Location, deviceLocation: Location): Float {
        return deviceLocation.distanceTo(storeLocation)
    }

    /**
     * Move camera to the bounds containing the nearest location of every store.
     */
    private fun moveToStartPosition() {
        // With no stores there are no bounds to show, and the camera stays.
        if (tabFragment.isMapFragmentVisible && !viewModel.stores.value.isNullOrEmpty()) {
            viewModel.gMap.value?.let {
                val builder = LatLngBounds.builder()

                // Include all markers.
                viewModel.stores.value?.let { stores ->
                    for (store in stores) {
                        // The fix is read again for each store, so every store resolves its
                        // nearest position against the current fix, or the fixed default when
                        // there is none.
                        val location = LocationProvider.location?.let { it.value }
                        val userLocation = location ?: getDefaultLocation()
                        val nearestGeoInfo = store.nearestStore(userLocation)
                        builder.include(nearestGeoInfo.toLatLng())
                    }
                }

                // Create camera update.
                val bounds = builder.build()

                // Throws NullPointerException when the fragment is detached and has no context.
                val screenResolution =
                    context?.resources?.displayMetrics?.densityDpi ?: throw NullPointerException()
                // Integer division truncates: at 320 dpi, 25 * 320 / 160 = 50 px, and at 213 dpi,
                // 5325 / 160 gives 33 px.
                val padding = (mapBoundsPadding * screenResolution / DisplayMetrics.DENSITY_DEFAULT)

                it.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
            } ?: throw Exception("failed to get google map")
        }
    }

    /**
     * Throws when the view model has no map. onQueryTextSubmit catches that, onQueryTextChange
     * checks for the map first, and setupMap only runs with a delivered map. When animateCamera is
     * false, the camera jumps instead of animating.
     */
    private fun moveToPosition(position: LatLng, zoomLevel: Float, animateCamera: Boolean = true) {
        val gMap = viewModel.gMap.value ?: throw Exception("failed to get google map")

        val cameraPosition = CameraPosition.builder().target(position).zoom(zoomLevel).build()

        CameraUpdateFactory.newCameraPosition(cameraPosition)?.let {
            if (animateCamera) {
                gMap.animateCamera(it)
            } else {
                gMap.moveCamera(it)
            }

            moveToStartPos = true
        }
    }

    /**
     * For each map emission: if stores are already loaded, the map is set up at once. Otherwise
     * loadStores starts and the stores LiveData is observed, so each later stores emission reruns
     * setupMap on that map.
     */
    private fun setupMapListener() {
        viewModel.gMap.observe(viewLifecycleOwner, Observer { map ->
            viewModel.stores.value?.let { setupMap(map, it) } ?: run {
                viewModel.loadStores()
                // Replaces the observer of an earlier map, so the stores are set up on this one.
                viewModel.stores.removeObservers(viewLifecycleOwner)
                viewModel.stores.observe(viewLifecycleOwner, Observer { stores ->
                    setupMap(map, stores)
                })
            }
        })
    }

    /**
     * Adds one pin per store, records pin-to-store pairs, and routes info-window clicks to
     * displayProductDetail. A known fix zooms there at searchZoomLevel; otherwise the camera
     * frames all pins. An empty list leaves the camera alone, because LatLngBounds.Builder.build
     * throws with no points included.
     */
    internal fun setupMap(map: GoogleMap, stores: List<LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore>) {
        val boundaryBuilder = LatLngBounds.builder()

        // Add a marker for each store and include it in the map boundary.
        for (store in stores) {

            val location = LocationProvider.location?.value ?: getDefaultLocation()

            // Resolve the store location nearest to the user.
            val nearestGeoInfo = store.nearestStore(location).toLatLng()

            // Create map pin.
            val marker = MarkerOptions()
            marker.position(nearestGeoInfo)
            marker.title(store.name)
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin))

            // addMarker returns the same Marker the info-window listener later receives, so it
            // works as the key into createdMarkers.
            val fullStoreInfo = map.addMarker(marker)
            createdMarkers.put(fullStoreInfo, store)

            // Include the marker in a map boundary.
            boundaryBuilder.include(nearestGeoInfo)
        }

        // Set click listeners for all pins.
        map.setOnInfoWindowClickListener {
            // Throws for a clicked marker that has no entry in createdMarkers.
            val store = createdMarkers[it] ?: throw Exception("missing marker in map")
            displayProductDetail(store, requireContext())
        }

        // Zoom to the current location if known, otherwise show all stores (with none, the camera
        // stays).
        if (LocationProvider.location?.value != null) {
            moveToPosition(LocationProvider.location?.value!!.toLatLng(),searchZoomLevel, true)
        } else if (stores.isNotEmpty()) {
            val bounds = boundaryBuilder.build()
            val screenResolution =
                context?.resources?.displayMetrics?.densityDpi ?: throw NullPointerException()
            val padding = (mapBoundsPadding * screenResolution / DisplayMetrics.DENSITY_DEFAULT)
            val camUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding)
            cameraUpdate = camUpdate
            map.animateCamera(camUpdate)
        }

        // Every setupMap call replaces the placeholder observer of the one before.
        viewModel.placeholderText.removeObservers(viewLifecycleOwner)
        // Keeps the search hint equal to the view model's placeholder text while this view lives.
        viewModel.placeholderText.observe(viewLifecycleOwner, Observer<String> { placeholder ->
            searchView.queryHint = placeholder
        })
    }

    /**
     * Returns early once added is true, so a view recreated after onDestroyView does not commit a
     * second tab fragment.
     */
    private fun setupTabContent() {
        if (!added) {
            tabFragment = StoresTabFragment()
            added = true
        } else {
            return
        }

        childFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_stores_pager_container, tabFragment)
            .addToBackStack(StoresTabFragment::class.java.simpleName)
            .commit()
    }

    /**
     * Shows the container and replaces its content with a LocalStoreDetailFragment. The detail
     * fragment's arguments carry the name, the address text, the distance text and the direction,
     * and the transaction goes onto the child back stack.
     */
    fun displayProductDetail(store: LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore, context: Context) {
        productDetailContainer.visibility = View.VISIBLE

        activity?.let {
            (activity as MainActivity).let { mainActivity ->
                childFragmentManager
                    .beginTransaction()
                    .replace(
                        productDetailContainer.id,
                        LocalStoreDetailFragment().apply fragment@{
                            arguments = Bundle().apply {
                                putString("name", store.name)
                                putString(
                                    "addressInfo",
                                    this@fragment.getAddressInfo(store, mainActivity)
                                )
                                // The key is Location's simple name, "Location"; the value is null
                                // when there is no location fix.
                                putString(Location::class.java.simpleName, getDistanceString(store, context))
                                putString("direction", this@fragment.getDestination(store))
                            }
                        }
                    )
                    .addToBackStack(LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore::class.java.simpleName)
                    .commit()
            }
        }
    }

    /**
     * Returns null without a fix; otherwise it formats the distance from the user to the store
     * position nearest to them.
     */
    private fun getDistanceString(store: LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore, context: Context): String? {
        val location = LocationProvider.location?.value
        location?.let { userLocation ->
            val storeLocation = store.nearestStore(userLocation)
            return storeLocation.distanceToDestinationInText(userLocation, context)
        } ?: return null
    }

    private fun toast(@StringRes text: Int) {
        // Posts to the UI thread; when there is no activity, no toast is shown.
        activity?.runOnUiThread {
            Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A fixed location with provider name "default", used in place of a fix by setupMap,
     * moveToStartPosition and zoomInToMyPositionAndNearestStore.
     */
    fun getDefaultLocation(): Location {
        val location = Location("default")
        location.latitude = 55.61
        location.longitude = 13.00
        return location
    }

    companion object {
        /**
         * Set in onAttach and cleared in onDestroy, but only if it still points at the fragment
         * being destroyed.
         */
        private var current: StoresFragment? = null

        /**
         * The stores tab of the running activity, shared by every caller: the one attached last, or
         * a new one when none is. One destroyed with its activity is let go, so the next activity
         * (or the same one recreated) gets its own and the old one's views are not kept.
         */
        val instance: StoresFragment
            get() = current ?: StoresFragment().also { current = it }
    }
}
