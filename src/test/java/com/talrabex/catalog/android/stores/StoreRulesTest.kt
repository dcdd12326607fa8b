/*
 * Checks, under Robolectric, how a distance becomes text, how address and directions text come
 * from a LocalStore, which of a store's points is nearest, and that StoresViewModel gathers every
 * page of stores before it publishes. The store helper builds each LocalStore from JSON, and the
 * test chooses only the street, city, phone and points. The paging test grows the store list held
 * by StubServer and shrinks it back in a finally block.
 */
package com.talrabex.catalog.android.stores

import android.location.Location
import androidx.lifecycle.Observer
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.data.commerceconnector.LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore
import com.talrabex.catalog.android.extensions.distanceToDestinationInText
import com.talrabex.catalog.android.extensions.getAddressInfo
import com.talrabex.catalog.android.extensions.getDestination
import com.talrabex.catalog.android.fragments.LocalStoreDetailFragment
import com.talrabex.catalog.android.viewmodels.StoresViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

/** The rules under the store screens: distance text, address text, directions, nearest point, paging. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Street, city and phone are typed Any so a test can pass JSONObject.NULL as well as text;
     * each pair becomes one GeoInfo entry with Lat and Lng written as strings.
     */
    private fun store(street: Any, city: Any, phone: Any, vararg points: Pair<Double, Double>) = LocalStore(JSONObject()
        .put("Id", "T1").put("CustomId", "T1").put("Name", "Test")
        .put("ContactInfo", JSONArray().put(JSONObject().put("Email", "").put("Phone", phone).put("Fax", "").put("Website", "https://t.example")))
        .put("GeoInfo", JSONArray(points.map { JSONObject().put("Lat", it.first.toString()).put("Lng", it.second.toString()).put("Distance", "0") }))
        .put("AddressInfo", JSONArray().put(JSONObject().put("Street", street).put("Postcode", "211 43").put("City", city))))

    @Test
    fun distanceTextInMetresKilometresAndMil() {
        // The overridden distanceTo returns the given metres whatever location is passed, so only
        // the formatting is under test.
        fun text(metres: Float) = object : Location("test") {
            override fun distanceTo(dest: Location) = metres
        }.distanceToDestinationInText(Location("device"), context)
        // Below 1000 the text is whole metres, singular at 1; from 1000 it is kilometres with one
        // decimal after a comma, and a zero decimal is left out.
        assertEquals("1 meter", text(1f))
        assertEquals("231 meters", text(231f))
        assertEquals("1 kilometer", text(1000f))
        assertEquals("2,3 kilometers", text(2345f))
        // From 10000 metres the unit is the mil of 10 km: 125000 metres is 12.5 mil, shown as
        // 12,5.
        assertEquals("1 mil", text(10000f))
        assertEquals("12,5 mil", text(125000f))
    }

    @Test
    fun addressAndDirectionsSkipFieldsHoldingNull() {
        val fragment = LocalStoreDetailFragment()
        // A JSON null reads as the text "null".
        val noStreet = store(JSONObject.NULL, "Malmö", JSONObject.NULL, 55.598 to 13.001)
        // The null street and phone come out as empty lines, so postcode and city stay on the
        // second line and the website on the fourth.
        assertEquals("\n211 43 Malmö\n\nhttps://t.example", fragment.getAddressInfo(noStreet, context))
        // With no street the destination is the city alone, without the + that joins the two.
        assertEquals("Malmö", fragment.getDestination(noStreet))
        val full = store("Södra Förstadsgatan 31", "Malmö", "040-30 12 06", 55.598 to 13.001)
        assertEquals("Södra Förstadsgatan 31\n211 43 Malmö\n040-30 12 06\nhttps://t.example", fragment.getAddressInfo(full, context))
        assertEquals("Södra Förstadsgatan 31+Malmö", fragment.getDestination(full))
        // A null city still leaves the + after the street; the empty phone plays no part in the
        // destination.
        assertEquals("Södra Förstadsgatan 31+", fragment.getDestination(store("Södra Förstadsgatan 31", JSONObject.NULL, "", 55.598 to 13.001)))
    }

    @Test
    fun nearestStorePicksTheClosestPoint() {
        val twoPoints = store("Storgatan 26", "Luleå", "", 65.584 to 22.154, 55.598 to 13.001)
        // The Luleå point comes first, so picking the Malmö one shows the nearest point is chosen,
        // not the first; malmo sits at 55.600, 13.000.
        val nearest = twoPoints.nearestStore(StoresKit.malmo)
        assertEquals(55.598, nearest.latitude, 1e-9)
        assertEquals(13.001, nearest.longitude, 1e-9)
        val far = twoPoints.nearestStore(Location("user").apply { latitude = 65.0; longitude = 22.0 })
        assertEquals(65.584, far.latitude, 1e-9)
    }

    @Test
    fun loadStoresFetchesEveryPageAndPublishesOnce() {
        AppDriver.resetApp()
        // The stand-in holds 13 Swedish stores; 50 more make a second page of 50.
        val data = StubServer::class.java.getDeclaredField("connector").apply { isAccessible = true }.get(null) as Map<*, *>
        @Suppress("UNCHECKED_CAST") val all = data["stores"] as MutableList<Any>
        // Copies of the first store, each with its own id and name; copying leaves the original
        // entry as it was.
        val extra = (1..50).map { i -> LinkedHashMap(all[0] as Map<*, *>).apply { put("id", "SX$i"); put("name", "Extra $i") } }
        all.addAll(extra)
        try {
            val model = StoresViewModel()
            val published = mutableListOf<Int>()
            // observeForever needs no lifecycle owner; each publication appends the size of its
            // list.
            model.stores.observeForever(Observer { published.add(it.size) })
            model.loadStores()
            AppDriver.waitFor("stores") { published.isNotEmpty() }
            // 13 stores plus 50 give 63, published in one list and not once per page.
            assertEquals(listOf(63), published)
            // 63 distinct ids, so no page was added twice.
            assertEquals(63, model.stores.value!!.map { it.id }.toSet().size)
        } finally {
            // The finally block restores the shared list even when an assertion fails.
            all.removeAll(extra)
        }
    }
}
