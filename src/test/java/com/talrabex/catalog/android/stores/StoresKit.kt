package com.talrabex.catalog.android.stores

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.locationservice.LocationProvider
import com.talrabex.catalog.android.viewmodels.StoresViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts MainActivity with or without a device location, and ends it after the test, so that the
 * next test's activity gets a stores tab of its own.
 */
object StoresKit {
    var controller: ActivityController<MainActivity>? = null
        private set
    val malmo = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.600; longitude = 13.000 }

    val locationManager get() = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** A location, when given, is granted, switched on and fed as the GPS's last known location. */
    fun launch(location: Location? = null, askedBefore: Boolean = location != null): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // The provider's live location is a process-wide static: drop an earlier test's.
        (LocationProvider.location as MutableLiveData<Location>).value = null
        if (askedBefore) app.getSharedPreferences("askedForPosition", 0).edit().putBoolean("haveAsked", true).commit()
        if (location != null) {
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
            switchLocation(true)
            shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(location).apply { time = System.currentTimeMillis() })
        }
        AppDriver.resetApp()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller!!.get()
        // Both the start and the stores screens load all stores; waiting keeps the two loads apart.
        AppDriver.waitFor("all stores") { !model(main).stores.value.isNullOrEmpty() }
        return main
    }

    fun switchLocation(on: Boolean) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    fun finish() {
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    fun model(main: MainActivity) = ViewModelProviders.of(main)[StoresViewModel::class.java]

    /** The shown texts of each row of the recycler with [id], after a layout of the screen. */
    fun rows(main: MainActivity, id: Int): List<List<String>> {
        AppDriver.layout(main)
        val rv = main.findViewById<RecyclerView>(id)!!
        return (0 until rv.childCount).map { AppDriver.shownTexts(rv.getChildAt(it)) }
    }

    fun tapRow(main: MainActivity, id: Int, text: String) {
        AppDriver.layout(main)
        val rv = main.findViewById<RecyclerView>(id)!!
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in AppDriver.shownTexts(it) }.performClick()
        AppDriver.idle()
    }

    /** Searches [word] on the home tab and opens the result titled [title]. */
    fun openProduct(main: MainActivity, word: String, title: String) {
        main.findViewById<EditText>(R.id.search_view)!!.apply { requestFocus(); setText(word) }
        AppDriver.waitFor("search result $title") {
            AppDriver.layout(main)
            val rv = main.findViewById<RecyclerView>(R.id.search_content_recycler)
            rv != null && (0 until rv.childCount).any { i -> AppDriver.shownTexts(rv.getChildAt(i)).any { it.equals(title, true) } }
        }
        val rv = main.findViewById<RecyclerView>(R.id.search_content_recycler)!!
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { v -> AppDriver.shownTexts(v).any { it.equals(title, true) } }.performClick()
        // The button is shown at once; it answers once the article has arrived.
        AppDriver.waitFor("product screen") {
            main.findViewById<View>(R.id.fragment_product_find_in_store_button)?.let { it.isShown && it.hasOnClickListeners() } == true
        }
    }

    fun openFindInStore(main: MainActivity, word: String, title: String) {
        openProduct(main, word, title)
        main.findViewById<View>(R.id.fragment_product_find_in_store_button)!!.performClick()
        AppDriver.waitFor("physical stores") {
            (main.findViewById<RecyclerView>(R.id.physical_store_recycler)?.adapter?.itemCount ?: 0) > 1
        }
    }

    fun detailTexts(main: MainActivity): List<String> {
        AppDriver.waitFor("store detail") { main.findViewById<View>(R.id.fragment_store_detail_name)?.isShown == true }
        return AppDriver.shownTexts(main.findViewById<View>(R.id.fragment_store_detail_name)!!.parent as View)
    }
}
