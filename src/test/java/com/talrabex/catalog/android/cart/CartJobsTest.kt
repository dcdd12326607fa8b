/*
 * Drives the shopping list through the UI. Articles are added from home-tab promotions, and the
 * cart tab lists them, opens them and deletes them. The mail button offers sending through the
 * app, checked against the mails StubServer received, or through a mail-app chooser. Each helper
 * taps and then waits with AppDriver.waitFor for a visible result, since loads finish on other
 * threads. The cart's ListView has the header as its first child, then one row per article.
 */
package com.talrabex.catalog.android.cart

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import stubserver.StubServer

/** Jobs 11-13: the shopping list, and mailing it through the app or through a mail app. */
@RunWith(RobolectricTestRunner::class)
class CartJobsTest {

    /**
     * Counts all add_to_wishlist messages logged so far; addFromPromotion compares the count
     * before and after each tap.
     */
    private fun addEvents() = ShadowLog.getLogsForTag("AppEventsLogger").count { it.msg == "app event: add_to_wishlist" }

    /** Opens the home tab's promotion [row], taps "add to shopping list" [taps] times, and goes back. */
    private fun addFromPromotion(main: MainActivity, row: Int, taps: Int = 1) {
        val promotions = main.findViewById<RecyclerView>(R.id.search_promotion_recycler)
        // childCount > row means the child at index row exists among the laid-out rows.
        AppDriver.waitFor("promotions") { promotions.childCount > row }
        promotions.getChildAt(row).performClick()
        // A non-empty title shows that the product screen has loaded its article.
        AppDriver.waitFor("product") { main.findViewById<TextView>(R.id.fragment_product_title)?.text?.isNotEmpty() == true }
        repeat(taps) {
            val before = addEvents()
            main.findViewById<View>(R.id.fragment_product_shopping_list_button).performClick()
            // Waiting for exactly one more event keeps the taps apart: with taps = 2, the second
            // tap runs only after the first is handled.
            AppDriver.waitFor("tap handled") { addEvents() == before + 1 }
        }
        main.onBackPressed()
    }

    private fun openCart(main: MainActivity, rows: Int) {
        main.findViewById<BottomNavigationView>(R.id.main_bottom_nav).findViewById<View>(R.id.navigation_cart).performClick()
        // rows + 1 because the header is a child too, so with 2 articles it waits for 3 children.
        AppDriver.waitFor("cart with $rows rows") { main.findViewById<ListView>(R.id.listview)?.childCount == rows + 1 }
    }

    /**
     * The header's parent holds the whole cart screen, so the texts take in the count, the rows
     * and the mail button.
     */
    private fun cartTexts(main: MainActivity) = AppDriver.shownTexts(main.findViewById<View>(R.id.cart_header).parent as View)

    private fun mailOption(main: MainActivity, which: Int) {
        main.findViewById<View>(R.id.email_button).performClick()
        // Item 0 of the dialog sends through the app and item 1 through a mail app, as the tests
        // below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
        AppDriver.idle()
    }

    @Test
    fun shoppingListStoresOnceListsOpensAndDeletes() {
        val main = AppDriver.launch()
        // Two taps on the same promotion still store one article, so the badge below reads 2, not
        // 3.
        addFromPromotion(main, 0, taps = 2)
        addFromPromotion(main, 1)
        AppDriver.waitFor("badge 2") { main.badge!!.isVisible && main.badge!!.number == 2 }
        openCart(main, 2)
        assertEquals(listOf("2 articles", "Shopping list", "Borrmaskin 18 v", "Article no: 100101",
            "Gräsklippare 36 v", "Article no: 200102", "Send email"), cartTexts(main))

        val list = main.findViewById<ListView>(R.id.listview)
        // Clicking position 0, the header, must not open a product; the wait below is met only by
        // the article at position 2.
        list.performItemClick(list.getChildAt(0), 0, 0) // the header row holds no article
        // Position 2 is the second article, 200102, because position 0 is the header.
        list.performItemClick(list.getChildAt(2), 2, 2)
        AppDriver.waitFor("product 200102") { main.findViewById<TextView>(R.id.fragment_product_number)?.text == "Article no: 200102" }
        main.onBackPressed()
        // Three children: the header and both articles, still in the list after the product
        // screen.
        AppDriver.waitFor("cart again") { main.findViewById<ListView>(R.id.listview)?.childCount == 3 }

        // Child 1 is the first article row, 100101, so its delete button removes Borrmaskin.
        main.findViewById<ListView>(R.id.listview).getChildAt(1).findViewById<View>(R.id.delete).performClick()
        // Both the header count and the badge must drop to 1.
        AppDriver.waitFor("one left") { "1 article" in cartTexts(main) && main.badge!!.number == 1 }
        assertEquals(listOf("1 article", "Shopping list", "Gräsklippare 36 v", "Article no: 200102", "Send email"), cartTexts(main))

        // The cart left again at once, while its list still loads.
        for (tab in listOf(R.id.navigation_home, R.id.navigation_cart, R.id.navigation_home)) {
            main.findViewById<View>(tab).performClick()
            main.supportFragmentManager.executePendingTransactions()
        }
        // The sleep lets the cart's background load finish after its fragment was left, and idling
        // runs the result it posted. The test passes only if that late result is handled without
        // an exception.
        Thread.sleep(300)
        AppDriver.idle()
    }

    @Test
    fun mailThroughTheAppReachesTheShopOrShowsTheFailure() {
        val main = AppDriver.launch()
        addFromPromotion(main, 0)
        addFromPromotion(main, 1)
        openCart(main, 2)
        mailOption(main, 0)
        // nanoTime makes the address unique, so this test's mail can be told apart from mails that
        // StubServer received earlier.
        val address = "list${System.nanoTime()}@example.com"
        val field = main.findViewById<EditText>(R.id.emailText)
        val send = main.findViewById<View>(R.id.sendButton)
        // Send stays disabled while the field is empty, and also for an address without a domain
        // ending.
        assertFalse(send.isEnabled)
        field.setText("list@example")
        assertFalse(send.isEnabled)
        assertEquals("Not a valid email address", main.findViewById<TextView>(R.id.invalidText).text.toString())
        field.setText(address)
        assertTrue(send.isEnabled)
        // The app goes to the background while the mail is on its way; the result shows on return,
        // and stays after a visit to another tab.
        send.performClick()
        // The activity is paused and stopped right after the tap, so the reply arrives while it is
        // stopped.
        AppDriver.controller.pause().stop()
        AppDriver.waitFor("the mail") { StubServer.mails().any { address in it } }
        // The sent screen must show once the activity has started and resumed again.
        AppDriver.controller.start().resume()
        AppDriver.waitFor("sent screen") { main.findViewById<TextView>(R.id.textView)?.text == "The shopping list has been sent" }
        main.findViewById<View>(R.id.navigation_home)!!.performClick()
        AppDriver.idle()
        main.findViewById<View>(R.id.navigation_cart)!!.performClick()
        AppDriver.waitFor("sent screen again") { main.findViewById<TextView>(R.id.textView)?.text == "The shopping list has been sent" }
        // single fails if the address reached the server more than once; the mail is JSON with a
        // Body field.
        val body = JSONObject(StubServer.mails().single { address in it }).getString("Body")
        // Each article gives a name line and then its article number line, in cart order.
        assertTrue(body, body.startsWith("Borrmaskin 18 v\n100101\n") && "Gräsklippare 36 v\n200102\n" in body)
        // Each article also gives a line that ends in its product path.
        assertTrue(body, body.contains("/alla-produkter/borrmaskin-18-v-100101\n") && body.contains("/alla-produkter/grasklippare-36-v-200102\n"))

        main.findViewById<View>(R.id.backButton).performClick()
        // Back from the sent screen, the cart again lists the header and both articles.
        AppDriver.waitFor("cart after sending") { main.findViewById<ListView>(R.id.listview)?.childCount == 3 }
        mailOption(main, 0)
        // The test expects this address to end on the failure screen.
        main.findViewById<EditText>(R.id.emailText).setText("list@fail.example")
        main.findViewById<View>(R.id.sendButton).performClick()
        AppDriver.waitFor("failure screen") { main.findViewById<TextView>(R.id.textView)?.text == "The email could not be sent" }
        assertEquals(View.GONE, main.findViewById<View>(R.id.imageView).visibility)
        main.findViewById<View>(R.id.backButton).performClick()
        // A failed send leaves the cart as it was, with both articles.
        AppDriver.waitFor("cart after failure") { "2 articles" in cartTexts(main) }
        // The system recreates the activity (a rotation) on the failure screen.
        mailOption(main, 0)
        main.findViewById<EditText>(R.id.emailText).setText("list@fail.example")
        main.findViewById<View>(R.id.sendButton).performClick()
        AppDriver.waitFor("failure screen again") { main.findViewById<TextView>(R.id.textView)?.text == "The email could not be sent" }
        // recreate gives the new activity, and its bottom navigation must be shown.
        assertTrue(AppDriver.recreate().findViewById<View>(R.id.main_bottom_nav).isShown)
    }

    @Test
    fun mailThroughAMailAppOffersAChooserWithTheList() {
        val main = AppDriver.launch()
        addFromPromotion(main, 0)
        addFromPromotion(main, 1)
        openCart(main, 2)
        mailOption(main, 1)
        var chooser: Intent? = null
        // Polls, with idling, until the chooser intent has been started.
        AppDriver.waitFor("chooser") { chooser = shadowOf(main).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser carries the mail intent itself in EXTRA_INTENT.
        val mail = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("Shopping list", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // One line per article: the number, a space, the name and a newline.
        assertEquals("100101 Borrmaskin 18 v\n200102 Gräsklippare 36 v\n", mail.getStringExtra(Intent.EXTRA_TEXT))
    }
}
