/*
 * Checks the app's start path. It builds Splash and polls the main looper until Splash has started
 * its next activity. It then builds that activity from the same intent and checks its bottom
 * navigation, home toolbar and search field. Last, it waits until the store and category view
 * models hold data. StubServer is started once for the class, before any test, so it answers the
 * loads that the last check waits for.
 */
package com.talrabex.catalog.android

import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.activities.Splash
import androidx.lifecycle.ViewModelProviders
import com.talrabex.catalog.android.viewmodels.CategoriesViewModel
import com.talrabex.catalog.android.viewmodels.StoresViewModel
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            StubServer.start()
        }
    }

    @Test
    fun splashOpensMainActivityWithFiveTabs() {
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        // The splash waits 3 s on a background thread, then posts to the main looper.
        var next: Intent? = null
        // Ten seconds bound the poll, and rounds are 100 ms apart, so Splash's 3 s wait passes in
        // about thirty rounds.
        val end = System.currentTimeMillis() + 10_000
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            // The post from Splash's background thread runs only when the test idles the main
            // looper, so each round idles before it reads the started intent.
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(splash).nextStartedActivity
        }
        // If the loop timed out, next stays null and the ?. chain gives null, so this assertion
        // fails.
        assertEquals(MainActivity::class.java.name, next?.component?.className)

        // Closes databases left open by an earlier test and clears the country before MainActivity
        // is built.
        AppDriver.resetApp()
        // Builds MainActivity with Splash's own intent, so the activity gets whatever extras
        // Splash put in it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.main_bottom_nav)!!
        assertEquals(View.VISIBLE, nav.visibility)
        assertEquals(5, nav.menu.size())
        assertEquals(R.id.navigation_home, nav.selectedItemId)
        // the logo toolbar over the home tab's search field
        assertEquals(View.VISIBLE, main.toolbar.findViewById<View>(R.id.logoview).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.search_view).visibility)
        // Stores and categories come from the stand-in.
        val stores = ViewModelProviders.of(main)[StoresViewModel::class.java].stores
        val categories = ViewModelProviders.of(main)[CategoriesViewModel::class.java].categories
        // waitFor idles between checks, so values that background loads post to the LiveData can
        // arrive.
        AppDriver.waitFor("stores and categories") { !stores.value.isNullOrEmpty() && !categories.value.isNullOrEmpty() }
    }
}
