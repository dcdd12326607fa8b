// Stand-in for the Google Maps SDK (play-services-maps). On a phone Google Play services draws the
// map and calls onMapReady; Robolectric has none, so this plain stand-in keeps the map state the
// app sets and reads, and draws nothing.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0f

        fun target(location: LatLng): Builder {
            target = location
            return this
        }

        fun zoom(zoom: Float): Builder {
            this.zoom = zoom
            return this
        }

        /** Throws IllegalStateException when no target was set. */
        fun build(): CameraPosition =
            CameraPosition(checkNotNull(target) { "no target" }, zoom)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
