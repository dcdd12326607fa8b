/*
 * Drives MainActivity through StoresKit to check the stores tab end to end: markers and camera on
 * the map, the city and store list with its search filter, the store detail, and the location
 * permission and settings flows. Each test launches with or without a device location, and end
 * finishes the activity afterwards. The GoogleMap in use keeps markers, camera and listeners and
 * draws nothing, so tests read its state and call its listeners themselves. Permission answers are
 * fed through onRequestPermissionsResult, and whether the user was asked is read from the
 * askedForPosition preferences.
 */
package com.talrabex.catalog.android.stores

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Parcel
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.adapters.StoreFilterAdapter
import com.talrabex.catalog.android.data.commerceconnector.LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore
import com.talrabex.catalog.android.fragments.StoresFragment
import com.talrabex.catalog.android.locationservice.LocationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 16-18: the stores tab's map and list, and the location permission. */
@RunWith(RobolectricTestRunner::class)
class StoresTabTest {
    @After
    fun end() = StoresKit.finish()

    /**
     * Waiting until the view model's map holds markers means the map has been handed over and the
     * stores placed on it before a test reads the camera.
     */
    private fun openStoresTab(main: MainActivity): GoogleMap {
        main.findViewById<View>(R.id.navigation_stores)!!.performClick()
        AppDriver.waitFor("map markers") { StoresKit.model(main).gMap.value?.markers?.isNotEmpty() == true }
        // Robolectric records a permission request as a started activity; skip it.
        while (shadowOf(main).nextStartedActivityForResult != null) continue
        return StoresKit.model(main).gMap.value!!
    }

    /**
     * With submit true the query is submitted as if the user pressed search; with false only the
     * text changes, which is what the list filters on.
     */
    private fun search(main: MainActivity, text: String, submit: Boolean) {
        main.findViewById<SearchView>(R.id.fragment_stores_search)!!.setQuery(text, submit)
        AppDriver.idle()
    }

    private fun tapLocationButton(main: MainActivity) {
        main.findViewById<View>(R.id.fragment_stores_search_button)!!.performClick()
        AppDriver.idle()
    }

    /** Presses OK in the location dialog, returns its message and what it started. */
    private fun confirmDialog(main: MainActivity): Pair<String, org.robolectric.shadows.ShadowActivity.IntentForResult> {
        // The latest dialog Robolectric has seen, taken to be the one the location button just
        // opened.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        // Each read of nextStartedActivityForResult takes the next started activity off
        // Robolectric's queue, so a second call does not see it again.
        return message to shadowOf(main).nextStartedActivityForResult
    }

    private fun asked() = RuntimeEnvironment.getApplication().getSharedPreferences("askedForPosition", 0).getBoolean("haveAsked", false)

    /**
     * Camera targets are computed, for example as averages of two corners, so the check allows
     * 1e-6 degrees instead of exact equality.
     */
    private fun near(expected: LatLng, actual: LatLng) =
        assertTrue("$actual", Math.abs(expected.latitude - actual.latitude) < 1e-6 && Math.abs(expected.longitude - actual.longitude) < 1e-6)

    @Test
    fun mapMarksEveryStoreSearchMovesCameraAndInfoWindowOpensDetail() {
        val main = StoresKit.launch()
        val map = openStoresTab(main)
        // One marker per store, 13 in all.
        assertEquals(13, map.markers.size)
        assertTrue(map.markers.any { it.title == "Järnboden Luleå" && it.position == LatLng(65.584, 22.154) })
        // Fitted to all stores: the middle of Hyllie (south-west) .. Luleå (north-east).
        near(LatLng((55.563 + 65.584) / 2, (11.94 + 22.154) / 2), map.cameraPosition.target)

        // Lower-case input finds Göteborg, and the camera goes to one point at zoom 10 rather than
        // to fitted bounds.
        search(main, "göteborg", true)
        near(LatLng(57.661, 12.01), map.cameraPosition.target)
        assertEquals(10f, map.cameraPosition.zoom)
        // A street name is matched as well as a city.
        search(main, "Fleminggatan", true)
        near(LatLng(59.333, 18.042), map.cameraPosition.target)
        // A city with no store leaves the camera where it was.
        search(main, "Kiruna", true)
        near(LatLng(59.333, 18.042), map.cameraPosition.target)

        // Nothing is drawn, so the info-window listener is called directly with the Hisingen
        // marker.
        map.infoWindowClickListener!!.onInfoWindowClick(map.markers.first { it.title == "Järnboden Hisingen" })
        // The detail shows the name, then street, postcode and city, phone and website joined by
        // newlines, then the directions button's text.
        assertEquals(listOf("Järnboden Hisingen", "Lundbystrand 9\n417 55 Göteborg\n031-52 12 04\nhttps://stores.example/se04", "Directions"),
            StoresKit.detailTexts(main))

        // Without the permission the location button offers the app's settings.
        main.onBackPressed()
        AppDriver.idle()
        tapLocationButton(main)
        // launch gave no location, so the permission is missing and the dialog sends the user to
        // the app's own settings.
        val (message, started) = confirmDialog(main)
        assertEquals("Allow the app to use your location in its settings to see your position.", message)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.action)
        // The settings screen is pointed at this app by a package: URI.
        assertEquals("package:" + main.packageName, started.intent.dataString)

        // Back on the tab after another, the map and its hint are observed once, not once a visit.
        repeat(2) {
            for (tab in listOf(R.id.navigation_home, R.id.navigation_stores)) {
                main.findViewById<View>(tab)!!.performClick()
                AppDriver.idle()
            }
        }
        assertEquals(1, AppDriver.observers(StoresKit.model(main).gMap))
        assertEquals(1, AppDriver.observers(StoresKit.model(main).placeholderText))
        // The app opened again has a stores tab of its own, without the last one's search.
        StoresKit.finish()
        val again = StoresKit.launch()
        openStoresTab(again)
        // The earlier activity last searched Kiruna, so an empty query shows that the new tab kept
        // nothing of it.
        assertEquals("", again.findViewById<SearchView>(R.id.fragment_stores_search)!!.query.toString())
    }

    @Test
    fun anEmptyStoreListLeavesTheMapAsItIs() {
        val main = StoresKit.launch()
        StoresKit.model(main).stores.value = emptyList() // as the connector answers with no stores
        // The tab opens only after the empty list is in place, so the map is never given stores.
        main.findViewById<View>(R.id.navigation_stores)!!.performClick()
        AppDriver.idle()
        // Typing and then clearing text filters the empty list twice; neither may add a marker or
        // fail.
        search(main, "x", false)
        search(main, "", false)
        assertEquals(0, StoresKit.model(main).gMap.value!!.markers.size)
    }

    @Test
    fun listShowsOneRowPerCityByNameThenItsStoresAndFilters() {
        val main = StoresKit.launch()
        openStoresTab(main)
        // Page 1 of the pager holds the list.
        main.findViewById<ViewPager>(R.id.pager)!!.currentItem = 1
        AppDriver.idle()
        // Without a location the cities are ordered by name, with Örebro after Västerås, so Ö does
        // not sort as O.
        val cities = listOf("Göteborg", "Linköping", "Luleå", "Malmö", "Stockholm", "Umeå", "Uppsala", "Västerås", "Örebro")
        assertEquals(listOf(listOf("Select a city")) + cities.map { listOf(it) }, StoresKit.rows(main, R.id.fragment_stores_recycler))
        // A row reused after showing the header gets its pin and plain title back.
        val list = main.findViewById<RecyclerView>(R.id.fragment_stores_recycler)
        // Binding the same holder first to the header at 0 and then to a city at 1 copies what
        // recycling does.
        val row = (list.adapter as StoreFilterAdapter).run { createViewHolder(list, 0).also { bindViewHolder(it, 0); bindViewHolder(it, 1) } }.itemView
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.store_filter_item_icon).visibility)
        assertFalse(row.findViewById<TextView>(R.id.store_filter_item_title).typeface.isBold)
        // köping finds Linköping, so the filter matches inside a name, and the header row stays.
        search(main, "köping", false)
        assertEquals(listOf(listOf("Select a city"), listOf("Linköping")), StoresKit.rows(main, R.id.fragment_stores_recycler))
        search(main, "", false)

        // Tapping a city replaces the cities with that city's stores under a Select a store
        // header.
        StoresKit.tapRow(main, R.id.fragment_stores_recycler, "Stockholm")
        assertEquals(listOf(listOf("Select a store"), listOf("Järnboden Södermalm"), listOf("Järnboden Kungsholmen"), listOf("Järnboden Bromma")),
            StoresKit.rows(main, R.id.fragment_stores_recycler))
        // Back on the cities, only the level shown follows the search text.
        main.onBackPressed()
        AppDriver.idle()
        // After back only one observer of the search text remains, so the store level no longer
        // follows it.
        assertEquals(1, AppDriver.observers(StoresKit.model(main).searchText))
        StoresKit.tapRow(main, R.id.fragment_stores_recycler, "Stockholm")
        // The city's stores come back whole from a parcel, as when the app's process is restored.
        val args = StoresFragment.instance.childFragmentManager.findFragmentById(R.id.fragment_stores_list_container)!!.requireArguments()
        // readBundle needs LocalStore's class loader to resolve the serialized stores, and
        // setDataPosition(0) rewinds so that it reads what was just written.
        val back = Parcel.obtain().apply { writeBundle(args); setDataPosition(0) }.readBundle(LocalStore::class.java.classLoader)!!
        // Each store sits under LocalStore_ and its index, 0 to 2 for Stockholm's three stores.
        assertEquals(listOf("Stockholm", "Stockholm", "Stockholm"), (0..2).map { (back.getSerializable("LocalStore_$it") as LocalStore).addressInfo[0].city })
        StoresKit.tapRow(main, R.id.fragment_stores_recycler, "Järnboden Bromma")
        assertEquals("Järnboden Bromma", StoresKit.detailTexts(main)[0])
    }

    @Test
    fun firstVisitAsksForLocationAndTheGrantedLocationIsUsed() {
        // Without a location, askedBefore defaults to false, so the first visit to the tab
        // requests the permission.
        val main = StoresKit.launch()
        val map = openStoresTab(main)
        val request = shadowOf(main).lastRequestedPermission
        // Coarse is requested before fine, and nothing counts as asked until the answer comes.
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        assertFalse(asked())

        // The system dialog pauses the activity; the user allows, with location on.
        StoresKit.controller!!.pause()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        StoresKit.switchLocation(true)
        // The GPS fix is Malmö, stamped with the current time as launch does.
        shadowOf(StoresKit.locationManager).setLastKnownLocation("gps", android.location.Location(StoresKit.malmo).apply { time = System.currentTimeMillis() })
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        StoresKit.controller!!.resume()
        AppDriver.idle()
        assertTrue(asked())
        // The granted location reaches LocationProvider's live value, latitude 55.6, and turns on
        // the map's my-location layer.
        assertEquals(55.6, LocationProvider.location!!.value!!.latitude, 1e-9)
        assertTrue(map.isMyLocationEnabled)
    }

    @Test
    fun deniedOrLocationOffAnswersAreRemembered() {
        val main = StoresKit.launch()
        openStoresTab(main)
        val request = shadowOf(main).lastRequestedPermission
        // Denying both counts as asked at once and starts no settings screen.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertTrue(asked())
        assertNull(shadowOf(main).nextStartedActivityForResult)

        // Allowed with location off: the device settings open, and coming back counts as asked.
        RuntimeEnvironment.getApplication().getSharedPreferences("askedForPosition", 0).edit().clear().commit()
        StoresKit.switchLocation(false)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        // Asked stays false while the location settings screen is open; any result, even
        // RESULT_CANCELED, sets it.
        assertFalse(asked())
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertTrue(asked())
    }

    @Test
    fun withLocationTheMapGoesToTheUserAndTheListSortsByDistance() {
        // With a location, launch grants the permission and sets askedBefore, so no permission
        // dialog appears and the camera starts on the user.
        val main = StoresKit.launch(StoresKit.malmo)
        val map = openStoresTab(main)
        near(LatLng(55.6, 13.0), map.cameraPosition.target)
        // Leaving and coming back (a pause and a resume) keeps the one location observer.
        val observers = AppDriver.observers(LocationProvider.location!!)
        // Two rounds of pause and resume must not add location observers.
        repeat(2) { StoresKit.controller!!.pause().resume(); AppDriver.idle() }
        assertEquals(observers, AppDriver.observers(LocationProvider.location!!))
        // The location button fits the user and the nearest store (Malmö City, 55.598 13.001).
        tapLocationButton(main)
        // The camera target is the midpoint: (55.6 + 55.598) / 2 = 55.599 and (13.0 + 13.001) / 2
        // = 13.0005.
        near(LatLng((55.6 + 55.598) / 2, (13.0 + 13.001) / 2), map.cameraPosition.target)

        main.findViewById<ViewPager>(R.id.pager)!!.currentItem = 1
        AppDriver.idle()
        // With a location the cities are ordered by distance, nearest first, and each row adds its
        // distance text: Malmö at 231 meters, then Göteborg at 23,7 mil, about 237 km.
        assertEquals(listOf(listOf("Select a city"), listOf("Malmö", "231 meters"), listOf("Göteborg", "23,7 mil"),
            listOf("Linköping", "35,1 mil"), listOf("Örebro", "43 mil"), listOf("Västerås", "49,4 mil"),
            listOf("Stockholm", "51,3 mil"), listOf("Uppsala", "54,9 mil"), listOf("Umeå", "100,2 mil"), listOf("Luleå", "121,7 mil")),
            StoresKit.rows(main, R.id.fragment_stores_recycler))

        // Location switched off: the button offers the device settings.
        StoresKit.switchLocation(false)
        // With location off, the dialog points to the device settings rather than the app's.
        tapLocationButton(main)
        val (message, started) = confirmDialog(main)
        assertEquals("Turn on location in the device settings to see your position.", message)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.action)
    }
}
