/*
 * Checks the rules under the cart screen: email validation, stored images kept in the order of
 * their URLs, an article without an id never reported as stored, and the header's article count.
 * Storage calls go through offMain onto another thread. The tests that call Storage directly first
 * call resetApp, so databases from earlier tests are closed and reopened empty.
 */
package com.talrabex.catalog.android.cart

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.extensions.isValidEmail
import com.talrabex.catalog.android.extensions.validate
import com.talrabex.catalog.android.storage.Storage
import com.talrabex.catalog.android.storage.StoredArticle
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.concurrent.thread

/** The rules the shopping list and its mail rest on. */
@RunWith(RobolectricTestRunner::class)
class CartRulesTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** Room refuses queries on the main thread, which is the test's thread. */
    private fun <T> offMain(block: () -> T): T {
        // join returns only after block has finished, so result is written before it is read.
        var result: T? = null
        thread { result = block() }.join()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Two calls with the same id give articles with the same fields, so isStoredInCart can be
     * asked about a fresh object.
     */
    private fun article(id: String?, imageUrls: String? = null) =
        StoredArticle(0, "Artikel $id", "", id, imageUrls, null, id, "artikel-$id")

    @Test
    fun addressesAreValidatedBeforeSending() {
        assertFalse("".isValidEmail())
        assertFalse("anna@".isValidEmail())
        assertFalse("anna svensson@example.se".isValidEmail())
        assertTrue("anna.svensson@example.se".isValidEmail())

        val field = EditText(context)
        field.setText("anna@example")
        // validate gives back the message when the check fails, and null when it passes.
        assertEquals("fel", field.validate("fel") { it.isValidEmail() })
        field.setText("anna@example.se")
        assertNull(field.validate("fel") { it.isValidEmail() })
    }

    @Test
    fun storedImagesFollowTheOrderOfTheirUrls() {
        AppDriver.resetApp()
        val urls = listOf("/storage/images/red.png", "/storage/images/blue.png", "/storage/images/green.png")
        // The URLs are stored as one JSON array string.
        offMain { Storage.addToCart(article("100103", JSONArray(urls).toString()), context) }
        // single holds because resetApp left the cart empty; imageFilename is a JSON array of
        // local file paths.
        val names = JSONArray(offMain { Storage.loadCart(context) }.single().imageFilename)
        assertEquals(urls.size, names.length())
        AppDriver.waitFor("downloaded images") {
            // File i is compared with the bytes behind URL i, so the names must keep the URL
            // order: red, blue, green.
            urls.indices.all { File(names.getString(it)).let { f -> f.exists() && f.readBytes().contentEquals(File("stubs/data" + urls[it]).readBytes()) } }
        }
    }

    @Test
    fun anArticleWithoutIdIsNeverReportedStored() {
        AppDriver.resetApp()
        val noId = article(null)
        // Both adds run in one thread, one after the other.
        offMain { Storage.addToCart(noId, context); Storage.addToCart(article("100101"), context) }
        // The article without an id was added, yet it is still not reported as stored.
        assertFalse(offMain { Storage.isStoredInCart(noId, context) })
        assertTrue(offMain { Storage.isStoredInCart(article("100101"), context) })
        // 100102 was never added.
        assertFalse(offMain { Storage.isStoredInCart(article("100102"), context) })
    }

    @Test
    fun cartHeaderCountsTheArticles() {
        val main = AppDriver.launch()
        val nav = main.findViewById<BottomNavigationView>(R.id.main_bottom_nav)
        fun showCart(): TextView {
            nav.findViewById<View>(R.id.navigation_home).performClick()
            AppDriver.idle() // each tap's tab change is committed before the next tap
            nav.findViewById<View>(R.id.navigation_cart).performClick()
            AppDriver.waitFor("cart loaded") { main.findViewById<View>(R.id.progress_circular)?.visibility == View.GONE }
            return main.findViewById(R.id.cart_header)
        }
        // With an empty cart, the header and the mail button are gone and the empty view shows.
        assertEquals(View.GONE, showCart().visibility)
        assertTrue(main.findViewById<View>(R.id.emptyView).isShown)
        assertEquals(View.GONE, main.findViewById<View>(R.id.email_button).visibility)

        offMain { Storage.addToCart(article("100101"), context) }
        // One article gives the singular form.
        assertEquals("1 article", showCart().text.toString())
        offMain { Storage.addToCart(article("100102"), context); Storage.addToCart(article("100103"), context) }
        // Three articles give the plural form, and the mail button shows once the cart has
        // articles.
        assertEquals("3 articles", showCart().text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.email_button).visibility)
    }
}
