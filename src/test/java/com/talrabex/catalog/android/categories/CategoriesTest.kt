package com.talrabex.catalog.android.categories

import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.viewmodels.ArticlesViewModel
import com.talrabex.catalog.android.viewmodels.CategoriesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: the categories tab, its levels, and the article list with its search and filters. */
@RunWith(RobolectricTestRunner::class)
class CategoriesTest {
    private lateinit var main: MainActivity

    private fun texts(view: View = main.window.decorView) = AppDriver.laidOutTexts(main, view)

    /** Taps the list row (RecyclerView or ExpandableListView) that shows [text]. */
    private fun tap(text: String) {
        texts()
        var view: View = AppDriver.views(main.window.decorView).first { it is TextView && it.isShown && it.text.toString() == text }
        while (view.parent !is RecyclerView && view.parent !is ExpandableListView) view = view.parent as View
        view.performClick()
    }

    private fun list() = texts(main.findViewById(R.id.fragment_primary_category_recycler))

    @Test
    fun categoriesLeadToFilteredArticleLists() {
        main = AppDriver.launch()
        val categories = ViewModelProviders.of(main)[CategoriesViewModel::class.java].categories
        AppDriver.waitFor("categories") { !categories.value.isNullOrEmpty() }
        main.findViewById<BottomNavigationView>(R.id.main_bottom_nav).selectedItemId = R.id.navigation_categories
        AppDriver.waitFor("top categories") { texts().contains("Verktyg") }
        // By name, the all-products category left out; the filter searches every depth.
        assertEquals(listOf("Choose a category", "Belysning", "Trädgård", "Verktyg"), list())
        val filter = main.findViewById<SearchView>(R.id.fragment_primary_category_search)
        filter.setQuery("LAMP", false)
        assertEquals(listOf("Choose a category", "Taklampor", "Bordslampor", "Vägglampor"), list())
        filter.setQuery("no such category", false)
        assertEquals(listOf("Choose a category"), list())
        filter.setQuery("", false)

        tap("Belysning")
        AppDriver.waitFor("subcategories") { texts().contains("Utomhusbelysning") }
        assertEquals(listOf("Belysning", "Choose a category", "All", "Inomhusbelysning", "Utomhusbelysning"),
            texts(main.findViewById(R.id.main_toolbar)) + texts(main.findViewById(R.id.fragment_subcategories_recycler)))
        tap("Inomhusbelysning")
        AppDriver.waitFor("deeper level") { texts().contains("Taklampor") }
        main.onBackPressed()
        AppDriver.waitFor("back one level") { texts().contains("Utomhusbelysning") }
        tap("Inomhusbelysning")
        AppDriver.waitFor("deeper level") { texts().contains("Taklampor") }

        // A leaf lists its own articles.
        tap("Taklampor")
        AppDriver.waitFor("articles of the leaf") { texts().contains("3 articles") }
        assertTrue(texts().containsAll(listOf("Taklampor", "Taklampa bris", "Plafond led")))
        main.onBackPressed()
        AppDriver.waitFor("back on the level") { texts().contains("All") }
        // "All" lists the articles of the whole level; the search field narrows them.
        tap("All")
        AppDriver.waitFor("articles of the level") { texts().contains("5 articles") }
        main.findViewById<SearchView>(R.id.fragment_articles_search).setQuery("bris", false)
        AppDriver.waitFor("searched") { texts().contains("2 articles") }
        main.findViewById<SearchView>(R.id.fragment_articles_search).setQuery("", false)
        AppDriver.waitFor("all again") { texts().contains("5 articles") }

        // The filter button opens the filter screen for this list; applying filters the list.
        main.findViewById<Button>(R.id.articles_filter_button).performClick()
        AppDriver.waitFor("filter screen") { texts().contains("Kapslingsklass") }
        tap("Ljusa")
        main.findViewById<Button>(R.id.apply_filter_button).performClick()
        AppDriver.waitFor("filtered list") { texts().contains("3 articles") && main.findViewById<View>(R.id.filter_list) == null }
        assertEquals("Ljusa", main.findViewById<TextView>(R.id.clear_filter_text).text.toString())
        // Back from the filter screen the list's new view observes, and the old one no longer.
        assertEquals(1, AppDriver.observers(ViewModelProviders.of(main)[ArticlesViewModel::class.java].searchPhrase))
        assertTrue(texts().containsAll(listOf("Inomhusbelysning", "Plafond led", "Bordslampa kväll mini")))
        main.findViewById<View>(R.id.clear_filter_button).performClick()
        AppDriver.waitFor("filter removed") { texts().contains("5 articles") }

        tap("Plafond led")
        AppDriver.waitFor("product") { texts().contains("EAN: 7314510301032") }
        // Recreated (a rotation, say), the activity restores the article list in the back stack.
        main = AppDriver.recreate()
        assertTrue(texts().contains("Categories"))
    }
}
