// Stand-in for the Google Maps SDK (play-services-maps). On a phone Google Play services draws the
// map and calls onMapReady; Robolectric has none, so this plain stand-in keeps the map state the
// app sets and reads, and draws nothing.
package com.google.android.gms.maps.model

/**
 * Made by GoogleMap.addMarker from its options. Each marker is its own object, so two markers at
 * the same place are still different keys.
 */
class Marker internal constructor(val position: LatLng?, val title: String?)
