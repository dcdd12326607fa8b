/*
 * Robolectric tests of the rules beneath the search screens: how Litium gets and renews its bearer
 * token, what it sends for an empty phrase, how SearchViewModel finds the last page, and which
 * thread hears of a failed search. They also cover how Storage keeps the search history and how
 * Settings picks a language for an unknown country. Each test starts from AppDriver.resetApp().
 * Litium's token and expiry are read and written as private static fields through reflection, so
 * the tests depend on those exact field names.
 */
package com.talrabex.catalog.android.search

import android.os.Looper
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.fragments.search.SearchViewModel
import com.talrabex.catalog.android.servercom.Article
import com.talrabex.catalog.android.servercom.Litium
import com.talrabex.catalog.android.settings.Settings
import com.talrabex.catalog.android.storage.SearchHistory
import com.talrabex.catalog.android.storage.Storage
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = AppDriver.resetApp()

    /**
     * Gets a private field of Litium by name and makes it accessible. Callers pass null as the
     * receiver, so the field must be static, and a wrong name throws NoSuchFieldException.
     */
    private fun litium(name: String) = Litium::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun theBearerTokenIsFetchedOnceAndRenewedWhenExpired() {
        // Clearing the token makes the next search fetch a new one.
        litium("authBackBearer").set(null, null)
        Litium.search("borr", Settings.SWEDISH, 1, 100, "")
        val first = litium("authBackBearer").get(null)
        // The expiry is an absolute time in epoch milliseconds. The check lets a 3600 s lifetime
        // land between 3 500 000 and 3 600 000 ms ahead of now, which leaves up to 100 s for the
        // request itself.
        val expiry = litium("authTokenExpireTime").getLong(null)
        // the stand-in's expires_in is 3600 s
        assertTrue(expiry - System.currentTimeMillis() in 3_500_000L..3_600_000L)

        // While the token has not expired, a second search reuses the same token object, and
        // "borr" still gives three articles.
        assertEquals(3, Litium.search("borr", Settings.SWEDISH, 1, 100, "").getArticleList(Settings.SWEDISH).size)
        assertEquals(first, litium("authBackBearer").get(null))

        // Setting the expiry to the current time makes the token count as expired, so the next
        // search must replace it.
        litium("authTokenExpireTime").setLong(null, System.currentTimeMillis())
        assertEquals(3, Litium.search("borr", Settings.SWEDISH, 1, 100, "").getArticleList(Settings.SWEDISH).size)
        assertNotEquals(first, litium("authBackBearer").get(null))
    }

    @Test
    fun anEmptyPhraseIsSentAsAStar() {
        // The "Litium" log tag records the request. Its text must contain searchPhrase=*&, which
        // shows that the empty phrase went out as a star. With a page size of 100, all 30 articles
        // come back.
        val articles = Litium.search("", Settings.SWEDISH, 1, 100, "").getArticleList(Settings.SWEDISH)
        assertTrue(ShadowLog.getLogsForTag("Litium").any { it.msg.contains("searchPhrase=*&") })
        assertEquals(30, articles.size)
    }

    @Test
    fun theLastPageIsTheOneShorterThanThePageSize() {
        val model = SearchViewModel()
        // A page size of 3 matches the three "borr" hits, so page 1 is exactly full and more pages
        // may still follow.
        SearchViewModel::class.java.getDeclaredField("SEARCH_ITEM_AMOUNT").apply { isAccessible = true }.set(model, 3)
        var hits: Int? = null
        // onError rethrows any error rather than letting it pass silently. onSuccess stores the
        // hit count of the page.
        model.fullSearch("borr", context, 1, "", onError = { throw it }, onSuccess = { hits = it })
        AppDriver.waitFor("page 1") { hits != null }
        // exactly a page size of hits: more may follow
        assertEquals(3, hits)
        assertFalse(model.outOfPages)

        hits = null
        // Page 2 brings 0 hits. That is fewer than the page size of 3, so outOfPages turns true
        // and the results keep their 3 rows.
        model.addArticlePage(2, context, "", onError = { throw it }, onSuccess = { hits = it })
        AppDriver.waitFor("page 2") { hits != null }
        assertEquals(0, hits)
        assertTrue(model.outOfPages)
        assertEquals(3, model.searchResults.value!!.size)
    }

    @Test
    fun aFailedSearchIsReportedOnTheMainThread() {
        val device = Locale.getDefault()
        try {
            // With no saved country the shop's host is named after the device's region, here none.
            Locale.setDefault(Locale("de", "DE"))
            // Clearing the token makes the search ask for a new one from a host that cannot exist
            // for this region, so the search ends in onError.
            litium("authBackBearer").set(null, null)
            var onMain: Boolean? = null
            // onMain stays null until onError runs. It then records whether the callback ran on
            // the main looper's thread.
            SearchViewModel().fullSearch("borr", context, 1, "", onError = { onMain = Looper.myLooper() == Looper.getMainLooper() }, onSuccess = {})
            AppDriver.waitFor("the error") { onMain != null }
            assertEquals(true, onMain)
        } finally {
            Locale.setDefault(device)
        }
    }

    /**
     * Runs Storage.loadHistory on a new thread and joins it. The caller gets the rows at once,
     * while the load runs off the test thread.
     */
    private fun history(): List<SearchHistory> {
        var rows = listOf<SearchHistory>()
        thread { rows = Storage.loadHistory(context) }.join()
        return rows
    }

    private fun open(title: String) {
        // The id, article number and title all hold the same string, so the history rows can be
        // told apart by title.
        Storage.addHistory(Article().apply { id = title; articleNumber = title; this.title = title }, context)
        // The same thread inserts, then truncates to 10: wait for both.
        AppDriver.waitFor("$title in the history") { history().let { it.firstOrNull()?.title == title && it.size <= 10 } }
    }

    @Test
    fun theHistoryKeepsTheTenNewestWithoutRepeatedTitles() {
        (1..12).forEach { open("A$it") }
        // After twelve adds, only the ten newest remain, newest first: A12 down to A3. A1 and A2
        // are dropped.
        assertEquals((12 downTo 3).map { "A$it" }, history().map { it.title })

        open("A5")
        // Opening A5 again moves it to the front and leaves no second A5 row. The list keeps A4
        // and A3, so the older A5 was removed rather than the oldest entry.
        assertEquals(listOf("A5", "A12", "A11", "A10", "A9", "A8", "A7", "A6", "A4", "A3"), history().map { it.title })
    }

    @Test
    fun anUnknownCountryFallsBackToSwedish() {
        val device = Locale.getDefault()
        try {
            Settings.setCountry(Settings.UNKNOWN, context)
            Locale.setDefault(Locale("de", "DE"))
            // getCountryId returns the saved UNKNOWN unchanged. language() maps it to Swedish when
            // the device region is de-DE.
            assertEquals(Settings.UNKNOWN, Settings.getCountryId(context))
            assertEquals(Settings.SWEDISH, Settings.language(context))

            Locale.setDefault(Locale("nb", "NO"))
            // With an nb-NO device, the same unknown country gives Norwegian, so the fallback
            // reads the device locale instead of always choosing Swedish.
            assertEquals(Settings.NORWEGIAN, Settings.language(context))
        } finally {
            // Locale.setDefault changes the whole JVM, so the device locale is restored even when
            // an assertion fails.
            Locale.setDefault(device)
        }
    }
}
