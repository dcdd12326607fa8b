/*
 * Exercises the More tab of MainActivity: its four rows, the Language dialog that opens the system
 * settings, the country spinner on the Assortment screen, and the About us and Contact us web
 * pages. After Norway is chosen, the test follows that choice into the stored preferences, the
 * page addresses and the logged request of the next search. The second test covers the default
 * Swedish addresses and a device with no app for a web intent, where a toast appears and the list
 * stays.
 */
package com.talrabex.catalog.android.more

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MoreTabTest {

    private fun openMore(main: MainActivity) {
        main.findViewById<View>(R.id.navigation_more)!!.performClick()
        // The wait polls until the list has bound all four rows. A list not yet attached reads as
        // null and keeps the wait going.
        AppDriver.waitFor("the More list") { main.findViewById<RecyclerView>(R.id.more_list)?.childCount == 4 }
    }

    private fun tapRow(main: MainActivity, text: String) {
        val list = main.findViewById<RecyclerView>(R.id.more_list)!!
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == text }.performClick()
        AppDriver.idle()
    }

    /**
     * Depth-first search that returns the first view of the given type, checking the view itself
     * before its children.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** Taps the row showing [text] in the open spinner drop-down (a window of its own). */
    private fun tapDropDownRow(text: String) {
        // The spinner's drop-down is a window of its own, outside the activity's decor view, so
        // every root window is searched for its ListView.
        val windows = WindowManagerGlobal.getInstance()
        val list = windows.viewRootNames.firstNotNullOf { find(windows.getRootView(it), ListView::class.java) }
        val position = (0 until list.count).first { list.getItemAtPosition(it).toString() == text }
        // The row is chosen by its item's toString. getChildAt(position) matches the adapter
        // position only while the list is not scrolled.
        list.performItemClick(list.getChildAt(position), position, position.toLong())
        AppDriver.idle()
    }

    @Test
    fun languageDialogAndNorwayInTheCountrySpinner() {
        val main = AppDriver.launch()
        openMore(main)
        assertEquals(listOf("Language", "Assortment", "About us", "Contact us"),
            AppDriver.shownTexts(main.findViewById(R.id.more_list)!!))

        tapRow(main, "Language")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Open settings", shadowOf(dialog).title)
        // The positive button starts the system settings screen, which is read back as the next
        // started activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(main).nextStartedActivity.action)

        tapRow(main, "Assortment")
        val spinner = main.findViewById<Spinner>(R.id.settings_country)!!
        assertEquals("Assortment", main.toolbar.title)
        // Sweden is the selection before any change.
        assertEquals("Sweden", spinner.selectedItem.toString())
        spinner.performClick()
        AppDriver.idle()
        tapDropDownRow("Norway")
        // Choosing Norway stores "no" under "country" in the "prefs" preferences.
        assertEquals("no", main.getSharedPreferences("prefs", 0).getString("country", null))

        // The web pages and the next requests follow the new country.
        main.onBackPressed()
        AppDriver.idle()
        tapRow(main, "About us")
        assertEquals("https://company-no.example/om-oss/", shadowOf(main).nextStartedActivity.dataString)
        tapRow(main, "Contact us")
        assertEquals("https://company-no.example/media-og-kontakt/", shadowOf(main).nextStartedActivity.dataString)

        main.findViewById<View>(R.id.navigation_home)!!.performClick()
        AppDriver.idle()
        main.findViewById<EditText>(R.id.search_view)!!.setText("bor")
        val results = { main.findViewById<RecyclerView>(R.id.search_content_recycler)?.let { AppDriver.shownTexts(it) }.orEmpty() }
        // The hit must be a Norwegian article, and the logged request must carry language=nb-NO,
        // so the next search follows the new country.
        AppDriver.waitFor("Norwegian search results") { "Bormaskin 18 v" in results() }
        assertTrue(ShadowLog.getLogsForTag("Litium").any {
            it.msg.contains("https://shop.no.example/HeadlessApi/Search?language=nb-NO&searchPhrase=bor")
        })
    }

    @Test
    fun swedishWebPagesAndToastWithoutBrowser() {
        val main = AppDriver.launch()
        openMore(main)
        tapRow(main, "About us")
        val about = shadowOf(main).nextStartedActivity
        // The page opens through an ACTION_VIEW intent that carries the page's address as its
        // data.
        assertEquals(Intent.ACTION_VIEW, about.action)
        assertEquals("https://company-se.example/om-oss/", about.dataString)
        tapRow(main, "Contact us")
        assertEquals("https://company-se.example/media-och-kontakt/", shadowOf(main).nextStartedActivity.dataString)

        // No app can show a web page: a toast, and the list stays.
        shadowOf(main.application).checkActivities(true)
        // checkActivities(true) makes starting an intent that no activity resolves fail, as on a
        // device without a browser.
        tapRow(main, "Contact us")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No application can handle this request."))
        // Still four rows: the failed start leaves the list in place.
        assertEquals(4, main.findViewById<RecyclerView>(R.id.more_list)!!.childCount)
    }
}
