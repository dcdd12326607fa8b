/*
 * Converts a Maps LatLng into an Android Location tagged with the GPS provider name, copying only
 * latitude and longitude.
 */
package com.talrabex.catalog.android.extensions

import android.location.Location
import android.location.LocationManager
import com.google.android.gms.maps.model.LatLng

fun LatLng.toLocation(): Location {
    return Location(LocationManager.GPS_PROVIDER).apply {
        latitude = this@toLocation.latitude
        longitude = this@toLocation.longitude
    }
}
