// Stand-in for the Google Maps SDK (play-services-maps). On a phone Google Play services draws the
// map and calls onMapReady; Robolectric has none, so this plain stand-in keeps the map state the
// app sets and reads, and draws nothing.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds

/**
 * Either a whole camera position, or bounds (with their padding in pixels) that the camera is
 * centred on.
 */
class CameraUpdate internal constructor(
    val cameraPosition: CameraPosition?,
    val bounds: LatLngBounds?,
    val padding: Int
)
