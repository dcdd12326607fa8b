// Stand-in for the Google Maps SDK (play-services-maps). On a phone Google Play services draws the
// map and calls onMapReady; Robolectric has none, so this plain stand-in keeps the map state the
// app sets and reads, and draws nothing.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate =
        CameraUpdate(cameraPosition, null, 0)

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate =
        CameraUpdate(null, bounds, padding)
}
