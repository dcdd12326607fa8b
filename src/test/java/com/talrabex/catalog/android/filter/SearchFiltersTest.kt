/*
 * Drives the search filter flow end to end in a launched MainActivity. The path runs from a text
 * search to the category filter list and its toolbar search, then the grouped filter screen and
 * one group's full value list, then applying and clearing the filters, and last an activity
 * recreation with that full list open. The helpers walk the decor view and prefer the last shown
 * match, because filter screens stack on top of the search screen. AppDriver.waitFor polls until
 * asynchronous requests have updated the texts. Every step relies on the state the step before
 * left, so the steps cannot be reordered.
 */
package com.talrabex.catalog.android.filter

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Job 6: search filters, from the search field through the category filter and filter screens. */
@RunWith(RobolectricTestRunner::class)
class SearchFiltersTest {
    private lateinit var main: MainActivity

    /**
     * Reads the shown texts under view, the whole window by default, through
     * AppDriver.laidOutTexts.
     */
    private fun texts(view: View = main.window.decorView) = AppDriver.laidOutTexts(main, view)

    /** The shown view with [id] that was added last (the screen on top). */
    private inline fun <reified T : View> top(id: Int): T = AppDriver.views(main.window.decorView).last { it.id == id && it.isShown } as T

    /** The list row that shows [text]. */
    private fun row(list: ViewGroup, text: String): View {
        // The result is discarded. The call is made only for its effect on the view tree before
        // the rows are searched.
        texts()
        var view: View = AppDriver.views(list).first { it is TextView && it.isShown && it.text.toString() == text }
        // Climbs from the matching TextView until its parent is the list itself, so the caller
        // gets the row that the list handles clicks for.
        while (view.parent !== list) view = view.parent as View
        return view
    }

    private fun shown(id: Int) = AppDriver.views(main.window.decorView).any { it.id == id && it.isShown }

    /**
     * The message of the latest dialog, or null when no dialog has been shown.
     */
    private fun alert() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }

    /**
     * single() also asserts that the toolbar holds exactly one Button. Its label changes from
     * screen to screen (Search, Close, Clear).
     */
    private fun toolbarButton(): Button = AppDriver.views(main.toolbar).filterIsInstance<Button>().single()

    private fun tapToolbarButton() {
        toolbarButton().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) // the search field's animation
    }

    @Test
    fun filtersNarrowTheSearchResults() {
        main = AppDriver.launch()
        main.findViewById<EditText>(R.id.search_view).setText("lampa")
        // Seven hits for "lampa" is the count that the "all results again" step later expects to
        // come back.
        AppDriver.waitFor("7 results") { texts().contains("7 articles") }

        // The category filter: "All" first, then the categories of the hits, by name.
        main.findViewById<Button>(R.id.filter).performClick()
        AppDriver.waitFor("category filter") { texts().contains("Vägglampor") }
        val categories = top<RecyclerView>(R.id.all_filters_recycler)
        assertEquals(listOf("All", "Bordslampor", "Taklampor", "Vägglampor"), texts(categories))
        // On the category list the toolbar button reads Search, and tapping it toggles the search
        // field.
        assertEquals("Search", toolbarButton().text.toString())
        tapToolbarButton()
        texts()
        // After the 400 ms idle, a height above 1 is taken to mean that the field has opened.
        assertTrue("the search field opens", top<View>(R.id.search_view_container).height > 1)
        top<SearchView>(R.id.search_view).setQuery("TAK", false)
        AppDriver.idle()
        // Matching ignores case: "TAK" keeps only Taklampor, and "All" is hidden too.
        assertEquals(listOf("Taklampor"), texts(categories))
        tapToolbarButton() // Close
        // Closing the search brings back all 4 rows, "All" included.
        assertEquals(4, categories.adapter!!.itemCount)
        row(categories, "Taklampor").performClick()
        row(categories, "Vägglampor").performClick()
        // The two picked categories show as the count on the filter button.
        assertEquals("Filter (2)", top<Button>(R.id.category_filter_button).text.toString())
        // A failed request for the filters leaves the button to try again, with no crash off the main thread.
        val crashes = mutableListOf<Throwable>()
        // The default handler is swapped to collect throwables from any thread and restored
        // afterwards. A crash on a background thread then shows up in the equality check below.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // Inside withRevokedToken the filter request fails. The wait needs both the alert text and
        // the button still shown, so that it can be tapped again.
        AppDriver.withRevokedToken {
            top<Button>(R.id.category_filter_button).performClick()
            AppDriver.waitFor("filters error") { alert() == "Could not get the filters" && shown(R.id.category_filter_button) }
        }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)

        // The filter screen: groups of the stand-in's filters for those categories, brand open.
        top<Button>(R.id.category_filter_button).performClick()
        AppDriver.waitFor("filter screen") { texts().contains("Kapslingsklass") }
        val groups = top<ExpandableListView>(R.id.filter_list)
        assertTrue(texts().containsAll(listOf("Fjordlys", "Ljusa")))
        // Apply is disabled with nothing chosen. One tick enables it and shows the count, and
        // Clear in the toolbar disables it again.
        assertFalse("nothing chosen yet", top<Button>(R.id.apply_filter_button).isEnabled)
        row(groups, "Ljusa").performClick()
        assertEquals("Apply (1)", top<Button>(R.id.apply_filter_button).text.toString())
        tapToolbarButton() // Clear
        assertFalse(top<Button>(R.id.apply_filter_button).isEnabled)

        // "Show all" opens the whole group with its own search.
        val ip = row(groups, "Kapslingsklass")
        // Clicking a group row of the ExpandableListView expands it, which reveals its "Show all"
        // button.
        groups.performItemClick(ip, groups.getPositionForView(ip), 0)
        AppDriver.waitFor("show all") { texts().contains("Show all") }
        top<Button>(R.id.show_all_button).performClick()
        AppDriver.waitFor("all values") { texts().contains("IP65") }
        val values = top<RecyclerView>(R.id.all_filters_recycler)
        // The full list puts "All" first, then every value of the group.
        assertEquals(listOf("All", "IP20", "IP44", "IP54", "IP65"), texts(values))
        tapToolbarButton()
        top<SearchView>(R.id.search_view).setQuery("6", false)
        AppDriver.idle()
        // "6" matches only IP65, so "All" is hidden as well.
        assertEquals(listOf("IP65"), texts(values))
        top<SearchView>(R.id.search_view).setQuery("nothing", false)
        AppDriver.idle()
        // A query with no match leaves the list empty.
        assertEquals(emptyList<String>(), texts(values))
        // Unticking a value while the search hides "All" leaves the other ticked values ticked.
        top<SearchView>(R.id.search_view).setQuery("p", false)
        AppDriver.idle()
        // With "p", "All" is hidden. IP20 ends ticked, and IP44, tapped twice, ends unticked. IP20
        // is then unticked, and after the search closes IP44 and IP65 are ticked, so the filter
        // screen shows Apply (2).
        for (value in listOf("IP20", "IP44", "IP44")) row(values, value).performClick()
        assertTrue(row(values, "IP20").findViewById<CheckBox>(R.id.filter_checkbox).isChecked)
        row(values, "IP20").performClick()
        tapToolbarButton()
        row(values, "IP44").performClick()
        row(values, "IP65").performClick()
        top<Button>(R.id.apply_filter_button).performClick()
        AppDriver.waitFor("back on the filter screen") { texts().contains("Apply (2)") }

        // Filters past the URL's length limit are not searched for.
        val many = (1..200).map { SelectedFilter("brand", "Varumärke", "brand$it", "Brand $it") }
        many.forEach(ViewModelProviders.of(main)[FilterViewModel::class.java]::addSelectedFilter)
        top<Button>(R.id.apply_filter_button).performClick()
        repeat(50) { AppDriver.idle(); Thread.sleep(20) }
        assertTrue(texts().contains("Apply (202)"))
        // The extra brands are removed so that only IP44 and IP65 remain for the real apply.
        many.forEach(ViewModelProviders.of(main)[FilterViewModel::class.java]::removeSelectedFilter)

        // Applying searches again with the filters; the toolbar is the search screen's again.
        top<Button>(R.id.apply_filter_button).performClick()
        // The filtered count alone is not enough: the filter list must also be gone, which means
        // the app is back on the search screen.
        AppDriver.waitFor("filtered results") { texts().contains("2 articles") && main.findViewById<View>(R.id.filter_list) == null }
        val shown = texts()
        // The applied names appear as "IP44, IP65" above the two results.
        assertTrue(shown.containsAll(listOf("IP44, IP65", "Vägglampa fyr", "Solcellslampa")))
        assertFalse(shown.contains("Clear") || shown.contains("Filter (2)"))

        // Clearing the filters reruns the plain search with 7 hits and hides the clear bar.
        main.findViewById<View>(R.id.search_clear_filter_button).performClick()
        AppDriver.waitFor("all results again") { texts().contains("7 articles") }
        assertFalse(main.findViewById<View>(R.id.search_clear_filter_container).isShown)

        // The system recreates the activity (a rotation) while a group's full list is open.
        main.findViewById<Button>(R.id.filter).performClick()
        AppDriver.waitFor("category filter") { texts().contains("Vägglampor") }
        for (name in listOf("Taklampor", "Vägglampor")) row(top(R.id.all_filters_recycler), name).performClick()
        top<Button>(R.id.category_filter_button).performClick()
        AppDriver.waitFor("filter screen") { texts().contains("Kapslingsklass") }
        val group = row(top(R.id.filter_list), "Kapslingsklass")
        top<ExpandableListView>(R.id.filter_list).run { performItemClick(group, getPositionForView(group), 0) }
        AppDriver.waitFor("show all") { texts().contains("Show all") }
        top<Button>(R.id.show_all_button).performClick()
        AppDriver.waitFor("all values") { texts().contains("IP65") }
        // recreate returns the new activity, so main is reassigned. Reaching the assertion means
        // the recreated screen came up with its Search and Categories texts.
        main = AppDriver.recreate()
        assertTrue(texts().containsAll(listOf("Search", "Categories")))
    }
}
