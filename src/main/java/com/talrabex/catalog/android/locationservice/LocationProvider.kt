package com.talrabex.catalog.android.locationservice

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.talrabex.catalog.android.extensions.arePermissionsGranted
import com.talrabex.catalog.android.utils.LOCATIONREFRESHDISTANCE
import com.talrabex.catalog.android.utils.LOCATIONREFRESHTIME

/**
 * The device's position, from the framework's LocationManager (GPS and network providers).
 * setProvider must be called before the other members are used.
 */
object LocationProvider {
    private lateinit var context: Context
    private lateinit var locationManager: LocationManager

    private val currentLocation = MutableLiveData<Location>()
    private val locationEnabled = MutableLiveData<Boolean>()

    /**
     * The latest known position; its value stays null until a position is known.
     */
    val location: LiveData<Location>?
        get() = currentLocation

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(newLocation: Location) {
            currentLocation.value = newLocation
        }

        override fun onProviderEnabled(provider: String) {
            locationEnabled.value = isLocationEnabled()
        }

        override fun onProviderDisabled(provider: String) {
            locationEnabled.value = isLocationEnabled()
        }
    }

    /**
     * Follows the device's location switch while the app runs.
     */
    private val providersChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            locationEnabled.value = isLocationEnabled()
        }
    }

    fun setProvider(activity: Activity, context: Context) {
        val firstCall = !this::context.isInitialized
        // Only the application context is kept, so no activity is held after it ends.
        this.context = context.applicationContext
        locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationEnabled.value = isLocationEnabled()
        if (firstCall) {
            this.context.registerReceiver(providersChangedReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        }
    }

    /**
     * True when both fine and coarse location are granted.
     */
    fun checkPermissions(): Boolean {
        return context.arePermissionsGranted(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION))
    }

    /**
     * True when the GPS or the network provider is on.
     */
    fun isLocationEnabled(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Holds whether location is on; its value is refreshed on each call and whenever the device's
     * setting changes.
     */
    fun isLocationEnabledOnDevice(): LiveData<Boolean> {
        locationEnabled.value = isLocationEnabled()
        return locationEnabled
    }

    /**
     * Publishes the newest last known position of the enabled providers, then keeps location
     * updated from them every LOCATIONREFRESHTIME ms or LOCATIONREFRESHDISTANCE m. Does nothing
     * without permission.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation() {
        if (!checkPermissions()) {
            return
        }
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }
        providers.mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { currentLocation.value = it }
        // Requesting again with the same listener replaces the earlier request.
        providers.forEach {
            locationManager.requestLocationUpdates(it, LOCATIONREFRESHTIME, LOCATIONREFRESHDISTANCE, locationListener, Looper.getMainLooper())
        }
    }
}
