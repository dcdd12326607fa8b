/*
 * Follows one user path and checks which analytics events it fires: search, open a result, add it
 * to the shopping list, open find-in-store and switch its pager. ShadowFirebaseAnalytics takes the
 * place of FirebaseAnalytics.logEvent for this test class. Each call records the event name in a
 * shared list and then runs the real method, so the app's own code path stays the same. The test
 * compares the recorded names, and the messages under the AppEventsLogger tag, with the same four
 * events in order.
 */
package com.talrabex.catalog.android.analytics

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.R
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Notes each event name handed to FirebaseAnalytics.logEvent, then runs the real logEvent. Without
 * the google-services config the SDK keeps measurement off and logs no event of its own.
 */
@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {
    /**
     * Robolectric injects the FirebaseAnalytics instance that this shadow belongs to; reflector
     * needs it to reach the real method.
     */
    @RealObject
    private lateinit var real: FirebaseAnalytics

    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        // The name is recorded before the real call, so it stays recorded even if the real
        // logEvent throws.
        events.add(name)
        reflector(Real::class.java, real).logEvent(name, params)
    }

    @ForType(FirebaseAnalytics::class)
    interface Real {
        @Direct
        fun logEvent(name: String, params: Bundle?)
    }

    companion object {
        /**
         * A synchronized list, because events may be logged from other threads while the test
         * reads it. It lives in the companion, so it outlives each shadow and keeps names across
         * tests.
         */
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class])
class AnalyticsTest {

    @Test
    fun eventsReachFirebaseAndAppEventsWhileTheJobsGoOn() {
        // The list is static, so it is cleared first to drop names from earlier tests.
        ShadowFirebaseAnalytics.events.clear()
        val main = AppDriver.launch()
        val field = main.findViewById<EditText>(R.id.search_view)!!
        field.requestFocus()
        field.setText("borr")
        // Setting the text alone does not search; the IME_ACTION_SEARCH editor action submits it.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The ?: 0 keeps the wait going while the results recycler is not yet in the window.
        AppDriver.waitFor("search results") { (main.findViewById<RecyclerView>(R.id.search_content_recycler)?.childCount ?: 0) > 0 }
        main.findViewById<RecyclerView>(R.id.search_content_recycler)!!.getChildAt(0).performClick()
        // The buttons show at once and answer once the article has arrived.
        AppDriver.waitFor("the product screen") {
            listOf(R.id.fragment_product_shopping_list_button, R.id.fragment_product_find_in_store_button)
                .all { main.findViewById<View>(it)?.let { b -> b.isShown && b.hasOnClickListeners() } == true }
        }

        main.findViewById<View>(R.id.fragment_product_shopping_list_button)!!.performClick()
        val nav = main.findViewById<BottomNavigationView>(R.id.main_bottom_nav)!!
        // A badge of 1 shows that the add was handled before find-in-store is tapped.
        AppDriver.waitFor("the cart badge") { nav.getBadge(R.id.navigation_cart)?.number == 1 }
        main.findViewById<View>(R.id.fragment_product_find_in_store_button)!!.performClick()
        AppDriver.waitFor("find in store") { main.findViewById<ViewPager>(R.id.find_store_view_pager) != null }
        val pager = main.findViewById<ViewPager>(R.id.find_store_view_pager)!!
        pager.currentItem = 1
        // Idling lets the page change settle before the page is checked and the events are
        // compared.
        AppDriver.idle()
        assertEquals(1, pager.currentItem)

        val logged = listOf("search_product", "add_to_wishlist", "visit_find_store", "pressed_buy_online")
        // search_full is not among the four names, so it is waited for separately before the
        // comparison.
        AppDriver.waitFor("search_full") { "search_full" in ShadowFirebaseAnalytics.events }
        // The filter keeps every occurrence of the four names, so equality means each was logged
        // exactly once and in this order.
        assertEquals(logged, ShadowFirebaseAnalytics.events.filter { it in logged })
        // Each event must also appear under the AppEventsLogger tag as "app event: " plus its
        // name, in the same order, with no other messages under that tag.
        assertEquals(logged.map { "app event: $it" }, ShadowLog.getLogsForTag("AppEventsLogger").map { it.msg })
    }
}
