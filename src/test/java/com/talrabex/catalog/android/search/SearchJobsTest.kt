package com.talrabex.catalog.android.search

import android.Manifest
import android.hardware.Camera
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.fragments.search.BarcodeScanningActivity
import com.talrabex.catalog.android.fragments.search.SearchViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

    private fun list(main: MainActivity, id: Int) = main.findViewById<RecyclerView>(id)

    private fun row(main: MainActivity, id: Int, index: Int): View? = list(main, id)?.getChildAt(index)

    private fun waitForProduct(main: MainActivity, title: String) = AppDriver.waitFor("product $title") {
        main.findViewById<AppCompatTextView>(R.id.fragment_product_title)?.text?.toString() == title
    }

    private fun type(main: MainActivity, text: String) {
        main.findViewById<EditText>(R.id.search_view).setText(text)
        AppDriver.idle()
    }

    private fun label(main: MainActivity) = main.findViewById<AppCompatTextView>(R.id.searchDataType)?.text.toString()

    private fun waitForResults(main: MainActivity, label: String, rows: Int) = AppDriver.waitFor("$label, $rows rows") {
        label(main) == label && list(main, R.id.search_content_recycler).adapter!!.itemCount == rows
    }

    @Test
    fun homeShowsRecommendationsWithImagesAndATapOpensTheProduct() {
        val main = AppDriver.launch()
        AppDriver.waitFor("recommendations") { row(main, R.id.search_promotion_recycler, 0) != null }
        assertEquals(5, list(main, R.id.search_promotion_recycler).adapter!!.itemCount)
        val first = row(main, R.id.search_promotion_recycler, 0)!!
        assertEquals(listOf("Borrmaskin 18 V"), AppDriver.shownTexts(first))
        assertNotNull(first.findViewById<ImageView>(R.id.view_holder_promotion_image).drawable)

        row(main, R.id.search_promotion_recycler, 1)!!.performClick()
        waitForProduct(main, "Gräsklippare 36 v")
    }

    @Test
    fun textSearchListsMatchesLoadsTheNextPageClearsAndSearchesOnTheKeyboardAction() {
        val main = AppDriver.launch()
        // The stand-in holds 30 articles; a page of 2 lets "borr" (3 hits) reach a second page.
        val searchViewModel = ViewModelProviders.of(main)[SearchViewModel::class.java]
        SearchViewModel::class.java.getDeclaredField("SEARCH_ITEM_AMOUNT").apply { isAccessible = true }.set(searchViewModel, 2)
        type(main, "borr")
        waitForResults(main, "2 articles", 2)
        AppDriver.waitFor("first row") { row(main, R.id.search_content_recycler, 0) != null }
        assertEquals(listOf("Borrmaskin 18 v", "Verkmann", "Article no: 100101"),
            AppDriver.shownTexts(row(main, R.id.search_content_recycler, 0)!!))

        // Leaving the tab while page 2 is on its way: it arrives with no view and no failure shown.
        var left = false
        list(main, R.id.search_content_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Called before the screen's own listener; the post runs once that one has asked (and
            // shown the progress bar), before the answer can come.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                recyclerView.post {
                    if (!left && main.findViewById<View>(R.id.progress_circular)?.visibility == View.VISIBLE) {
                        left = main.findViewById<View>(R.id.navigation_categories)!!.performClick()
                        main.supportFragmentManager.executePendingTransactions()
                    }
                }
            }
        })
        list(main, R.id.search_content_recycler).fling(0, 5000)
        AppDriver.waitFor("page 2") { left && searchViewModel.searchResults.value!!.size == 3 }
        assertNotEquals("The search failed", ShadowToast.getTextOfLatestToast())
        // Back on the tab the new view searches page 1 again.
        main.findViewById<View>(R.id.navigation_home)!!.performClick()
        waitForResults(main, "2 articles", 2)

        // a fling at the bottom of the list fetches page 2, the last (shorter) one
        list(main, R.id.search_content_recycler).fling(0, 5000)
        waitForResults(main, "3 articles", 3)

        // the keyboard's search action searches again from page 1
        main.findViewById<EditText>(R.id.search_view).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitForResults(main, "2 articles", 2)

        // The clear button sets the empty query twice (itself and through the field); each time the
        // screen's query observer and the newest result list's one load the history once, however
        // many result lists came before and however often the view was made anew.
        var loads = -1
        searchViewModel.searchHistory.observeForever { loads++ }
        main.findViewById<View>(R.id.search_clear_button).performClick()
        AppDriver.waitFor("history") { label(main) == "Search history" && loads >= 4 }
        Thread.sleep(300)
        AppDriver.idle()
        assertEquals(4, loads)
        assertEquals("", main.findViewById<EditText>(R.id.search_view).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.scan).visibility)
    }

    @Test
    fun aTappedResultOpensAndEntersTheHistoryShownForOneCharacter() {
        val main = AppDriver.launch()
        type(main, "lampa")
        waitForResults(main, "7 articles", 7)
        AppDriver.waitFor("first row") { row(main, R.id.search_content_recycler, 0) != null }
        row(main, R.id.search_content_recycler, 0)!!.performClick()
        waitForProduct(main, "Taklampa bris")

        main.onBackPressed()
        AppDriver.idle()
        type(main, "b")
        AppDriver.waitFor("the history row") {
            label(main) == "Search history" && row(main, R.id.search_content_recycler, 0)?.let { AppDriver.shownTexts(it) } ==
                listOf("Taklampa bris", "Fjordlys", "Article no: 300101")
        }
    }

    /** An NV21 preview frame (landscape, as the sensor gives it) showing [ean] as an EAN-13 barcode. */
    private fun frame(ean: String, width: Int, height: Int): ByteArray {
        val code = EAN13Writer().encode(ean, BarcodeFormat.EAN_13, width, height / 2)
        val data = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            val black = y >= height / 4 && y < height / 4 + code.height && code.get(x, y - height / 4)
            data[y * width + x] = (if (black) 0 else 255).toByte()
        }
        return data
    }

    /** Taps scan, shows [ean] to the scanner's camera and hands its result back to the app. */
    private fun scan(main: MainActivity, ean: String) {
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // the scan button ignores taps for 3 s after one
        AppDriver.waitFor("the scanner to start", 15_000) {
            main.findViewById<View>(R.id.scan).performClick()
            request = shadowOf(main).nextStartedActivityForResult
            request != null
        }
        assertEquals(BarcodeScanningActivity::class.java.name, request!!.intent.component!!.className)
        val scanner = Robolectric.buildActivity(BarcodeScanningActivity::class.java, request!!.intent).setup().get()
        val camera = BarcodeScanningActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanner) as Camera
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(frame(ean, size.width, size.height))
        assertEquals(ean, shadowOf(scanner).resultIntent.getStringExtra(BarcodeScanningActivity.BARCODE))
        shadowOf(main).receiveResult(request!!.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    @Test
    fun aScannedBarcodeOpensItsTopHitOrToastsWhenNothingMatches() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val main = AppDriver.launch()
        scan(main, "4006381333931")
        AppDriver.waitFor("the not-found toast") { ShadowToast.getTextOfLatestToast() == "The scanned article was not found" }

        // After a visit to another tab the home tab's view is made anew: a scan opens one product.
        main.findViewById<View>(R.id.navigation_categories)!!.performClick()
        AppDriver.idle()
        main.findViewById<View>(R.id.navigation_home)!!.performClick()
        AppDriver.idle()
        scan(main, "7314510101014")
        waitForProduct(main, "Borrmaskin 18 v")
        main.onBackPressed()
        AppDriver.idle()
        assertNull(main.findViewById<View>(R.id.fragment_product_title))
    }
}
