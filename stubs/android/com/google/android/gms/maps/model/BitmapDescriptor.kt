// Stand-in for the Google Maps SDK (play-services-maps). On a phone Google Play services draws the
// map and calls onMapReady; Robolectric has none, so this plain stand-in keeps the map state the
// app sets and reads, and draws nothing.
package com.google.android.gms.maps.model

/** Names the drawable resource a marker would be drawn with. */
class BitmapDescriptor internal constructor(val resourceId: Int)
