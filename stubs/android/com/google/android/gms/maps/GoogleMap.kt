// Stand-in for the Google Maps SDK (play-services-maps). On a phone Google Play services draws the
// map and calls onMapReady; Robolectric has none, so this plain stand-in keeps the map state the
// app sets and reads, and draws nothing.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Keeps the markers, the camera, the my-location flag, the UI settings and the listeners. Nothing
 * is drawn and no gesture ever happens, so a listener only runs when something calls it.
 */
class GoogleMap {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    private val addedMarkers = mutableListOf<Marker>()

    /** The markers in the order they were added. */
    val markers: List<Marker>
        get() = addedMarkers.toList()

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set

    var isMyLocationEnabled: Boolean = false

    val uiSettings = UiSettings()

    var mapClickListener: OnMapClickListener? = null
        private set
    var markerClickListener: OnMarkerClickListener? = null
        private set
    var infoWindowClickListener: OnInfoWindowClickListener? = null
        private set

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.position, options.title)
        addedMarkers.add(marker)
        return marker
    }

    /** A bounds update centres the camera on the bounds and keeps the zoom. */
    fun moveCamera(update: CameraUpdate) {
        update.cameraPosition?.let { cameraPosition = it }
        update.bounds?.let { cameraPosition = CameraPosition(it.center, cameraPosition.zoom) }
    }

    /** There is nothing to animate, so the camera moves at once. */
    fun animateCamera(update: CameraUpdate) {
        moveCamera(update)
    }

    fun setOnMapClickListener(listener: OnMapClickListener) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener) {
        markerClickListener = listener
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener) {
        infoWindowClickListener = listener
    }
}
