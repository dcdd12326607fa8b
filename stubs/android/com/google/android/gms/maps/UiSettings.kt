// Stand-in for the Google Maps SDK (play-services-maps). On a phone Google Play services draws the
// map and calls onMapReady; Robolectric has none, so this plain stand-in keeps the map state the
// app sets and reads, and draws nothing.
package com.google.android.gms.maps

class UiSettings {
    var isMyLocationButtonEnabled: Boolean = true
}
