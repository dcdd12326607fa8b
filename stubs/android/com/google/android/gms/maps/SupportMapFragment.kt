// Stand-in for the Google Maps SDK (play-services-maps). On a phone Google Play services draws the
// map and calls onMapReady; Robolectric has none, so this plain stand-in keeps the map state the
// app sets and reads, and draws nothing.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * Hands its one GoogleMap to each callback once the fragment's view exists. Callbacks that arrive
 * earlier are kept and called from onViewCreated.
 */
class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val pendingCallbacks = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(inflater.context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        callbacks.forEach { it.onMapReady(map) }
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) {
            callback.onMapReady(map)
        } else {
            pendingCallbacks.add(callback)
        }
    }
}
