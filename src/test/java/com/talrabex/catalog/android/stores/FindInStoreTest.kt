/*
 * Robolectric tests of the path from a product to find in store, then to the physical and online
 * store tabs, then to a store's detail. StoresKit drives each step: it launches the app,
 * optionally at StoresKit.malmo, searches, and opens the product and the screen. It also reads
 * each list row as the list of texts it shows, which lets whole screens be compared with nested
 * lists. The tests check that in-stock stores are sorted first and by distance, and that tapping
 * an online shop opens it. They check that tab views are rebuilt after a store detail, that no
 * lifecycle observers are left behind, and that an answer with an empty group still works. They
 * also cover recreation and the directions intent, with its toast when no maps app is found.
 * StoresKit.finish() runs after every test.
 */
package com.talrabex.catalog.android.stores

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleRegistry
import androidx.viewpager.widget.ViewPager
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.data.commerceconnector.ProductLocalStores
import com.talrabex.catalog.android.fragments.FindStoreFragment
import com.talrabex.catalog.android.servercom.CommerceConnector
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 14 and 15: product -> find in store -> physical and online stores -> store detail. */
@RunWith(RobolectricTestRunner::class)
class FindInStoreTest {
    /**
     * JUnit runs this after each test, whether the test passed or failed.
     */
    @After
    fun end() = StoresKit.finish()

    @Test
    fun findInStoreListsInStockStoresFirstByDistanceAndOpensOnlineShops() {
        // Stand-in stock of 7314510201011: status 1 and 2 in stock, 0 and 3 not, the rest unlisted.
        val main = StoresKit.launch(StoresKit.malmo)
        // The activity's observer count is taken before the screen opens and compared at the end.
        // This shows that the screen removes every lifecycle observer it adds.
        val observers = (main.lifecycle as LifecycleRegistry).observerCount
        StoresKit.openFindInStore(main, "gräsklippare", "Gräsklippare 46 cm")
        // Expected rows: a header, then the five in-stock stores by ascending distance, then the
        // other stores by ascending distance without a stock label. Distances use a decimal comma
        // and switch units as they grow: 231 meters, 4,4 kilometers, then mil from 23,7 upward.
        assertEquals(listOf(
            listOf("Choose a shop"),
            listOf("Järnboden Hyllie", "4,4 kilometers", "In stock"),
            listOf("Järnboden Hisingen", "24,5 mil", "In stock"),
            listOf("Järnboden Linköping", "35,1 mil", "In stock"),
            listOf("Järnboden Kungsholmen", "51,4 mil", "In stock"),
            listOf("Järnboden Umeå", "100,2 mil", "In stock"),
            listOf("Järnboden Malmö City", "231 meters"),
            listOf("Järnboden Mölndal", "23,7 mil"),
            listOf("Järnboden Örebro", "43 mil"),
            listOf("Järnboden Västerås", "49,4 mil"),
            listOf("Järnboden Bromma", "51,3 mil"),
            listOf("Järnboden Södermalm", "51,3 mil"),
            listOf("Järnboden Uppsala", "54,9 mil"),
            listOf("Järnboden Luleå", "121,7 mil")),
            StoresKit.rows(main, R.id.physical_store_recycler))

        // FindStoreFragment sits in a child fragment manager of a top-level fragment, so the
        // search flattens one level of childFragmentManager. single() fails if none or several are
        // found.
        val findStore = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<FindStoreFragment>().single()
        // The online stores load separately, so the test waits for their LiveData to hold a value
        // before switching tabs.
        AppDriver.waitFor("online stores") { findStore.viewModel.inStockOnlineStores.value != null }
        val pager = main.findViewById<ViewPager>(R.id.find_store_view_pager)!!
        // Page 1 of the pager is the online stores tab.
        pager.currentItem = 1
        AppDriver.idle()
        // Only the first shop is in stock. The second shows its name only.
        val shops = listOf(listOf("Choose a shop"), listOf("Verktygslådan.example", "In stock"), listOf("Hemfix.example"))
        assertEquals(shops, StoresKit.rows(main, R.id.fragment_online_stores_recycler))
        StoresKit.tapRow(main, R.id.fragment_online_stores_recycler, "Verktygslådan.example")
        // Tapping an online shop starts an ACTION_VIEW intent on the shop's address, with the
        // product's EAN as the ean parameter.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://verktygsladan.example/produkt?ean=7314510201011", intent.dataString)

        // Back from a store's detail the tabs' views are made anew, and the shops are listed again.
        pager.currentItem = 0
        // Opening a store detail and going back rebuilds the pager's views. The pager is therefore
        // looked up again before the tab is switched.
        StoresKit.tapRow(main, R.id.physical_store_recycler, "Järnboden Hyllie")
        main.onBackPressed()
        AppDriver.idle()
        main.findViewById<ViewPager>(R.id.find_store_view_pager)!!.currentItem = 1
        AppDriver.idle()
        assertEquals(shops, StoresKit.rows(main, R.id.fragment_online_stores_recycler))
        // Left (back to the product, and back again), the screen leaves nothing behind on the activity.
        repeat(2) { main.onBackPressed(); AppDriver.idle() }
        // The two extra backs return to the product and then leave it. Afterwards the activity has
        // the same number of observers it started with.
        assertEquals(observers, (main.lifecycle as LifecycleRegistry).observerCount)
    }

    @Test
    fun articleNoStoreHasListsAllStoresByNameAndNoOnlineShop() {
        // Launched with no position, so rows show only store names and no distances.
        val main = StoresKit.launch()
        // The in-stock answer gets a first group with no stores (a header only), which adds none.
        val answer = CommerceConnector.inStockLocalStores("7314510304026").json
        val result = answer.getJSONArray("getResult").getJSONObject(0)
        val group = result.getJSONArray("ResultGroups").getJSONObject(0)
        // ResultGroups becomes a list of two: the copied header alone, then the original group.
        result.put("ResultGroups", JSONArray().put(JSONObject().put("ResultGroupHeader", group.getJSONObject("ResultGroupHeader"))).put(group))
        // The callback is registered recursively, so it also fires for the nested
        // FindStoreFragment. Each time that view is made, it sets the edited answer as the
        // in-stock physical stores.
        main.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                if (f is FindStoreFragment) f.viewModel.inStockPhysicalStores.value = ProductLocalStores(answer)
            }
        }, true)
        StoresKit.openFindInStore(main, "ljusslinga", "Ljusslinga 80 lampor")
        val names = listOf("Bromma", "Hisingen", "Hyllie", "Kungsholmen", "Linköping", "Luleå", "Malmö City", "Mölndal",
            "Södermalm", "Umeå", "Uppsala", "Västerås", "Örebro").map { listOf("Järnboden $it") }
        // The list shows a header and then all thirteen stores, sorted by name in Swedish order,
        // so Västerås comes before Örebro. No row has a distance or stock label.
        assertEquals(listOf(listOf("Choose a shop")) + names, StoresKit.rows(main, R.id.physical_store_recycler))
        main.findViewById<ViewPager>(R.id.find_store_view_pager)!!.currentItem = 1
        AppDriver.idle()
        // With no online shop holding the article, the not-in-stock notice is shown and the online
        // list has no rows.
        assertTrue(main.findViewById<View>(R.id.not_in_stock_online)!!.isShown)
        assertEquals(emptyList<List<String>>(), StoresKit.rows(main, R.id.fragment_online_stores_recycler))

        // Turning the phone makes the activity anew, with the screen's tab fragments restored.
        StoresKit.controller!!.recreate()
        AppDriver.idle()
        // StoresKit.controller now holds the new activity, and its search field is shown.
        assertTrue(StoresKit.controller!!.get().findViewById<View>(R.id.search_view)!!.isShown)
    }

    @Test
    fun storeDetailShowsAddressAndSendsDirections() {
        // Launched at StoresKit.malmo, so the detail shows a distance.
        val main = StoresKit.launch(StoresKit.malmo)
        StoresKit.openFindInStore(main, "borrmaskin", "Borrmaskin 18 V")
        // A store of the in-stock answer...
        StoresKit.tapRow(main, R.id.physical_store_recycler, "Järnboden Hyllie")
        // The detail shows the name, the distance, a block with the street, postcode and city,
        // phone and link joined by newlines, and the label of the directions button.
        assertEquals(listOf("Järnboden Hyllie", "4,4 kilometers",
            "Hyllie Boulevard 18\n215 32 Malmö\n040-58 12 07\nhttps://stores.example/se07", "Directions"),
            StoresKit.detailTexts(main))
        // Directions build a maps URL whose destination is the street and city joined by '+', with
        // driving as the travel mode. The spaces inside the street stay as they are in the
        // asserted string.
        main.findViewById<View>(R.id.directions_button)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("com.google.android.apps.maps", intent.`package`)
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=Hyllie Boulevard 18+Malmö&travelmode=driving", intent.dataString)

        // ...and one only in the list of all stores; with no maps app the toast tells so.
        main.onBackPressed()
        AppDriver.idle()
        StoresKit.tapRow(main, R.id.physical_store_recycler, "Järnboden Linköping")
        assertEquals(listOf("Järnboden Linköping", "35,1 mil",
            "Storgatan 44\n582 23 Linköping\n013-13 12 11\nhttps://stores.example/se11", "Directions"),
            StoresKit.detailTexts(main))
        // With checkActivities(true), Robolectric throws when no activity resolves an intent. The
        // maps intent therefore fails, and the app reports this with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        main.findViewById<View>(R.id.directions_button)!!.performClick()
        AppDriver.idle()
        assertEquals("Could not open the map", ShadowToast.getTextOfLatestToast())
    }
}
