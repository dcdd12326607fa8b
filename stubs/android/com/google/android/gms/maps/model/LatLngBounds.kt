// Stand-in for the Google Maps SDK (play-services-maps). On a phone Google Play services draws the
// map and calls onMapReady; Robolectric has none, so this plain stand-in keeps the map state the
// app sets and reads, and draws nothing.
package com.google.android.gms.maps.model

/**
 * The smallest box holding every included point: south-west is the minimum latitude and
 * longitude, north-east the maximum. Points are not wrapped across the 180th meridian.
 */
data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center: LatLng
        get() = LatLng(
            (southwest.latitude + northeast.latitude) / 2,
            (southwest.longitude + northeast.longitude) / 2
        )

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder {
            points.add(point)
            return this
        }

        /** Throws IllegalStateException when no point was included. */
        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
            )
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
