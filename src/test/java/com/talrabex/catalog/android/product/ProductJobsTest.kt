/*
 * Drives the product screen inside a launched MainActivity with native graphics. It opens article
 * 100101 from the first promotion and checks its texts, cached images and the technical grid of
 * its siblings. It then covers unknown and sibling-less articles, the carousel, gallery and zoom
 * page, and the manual viewer. openDrill waits until the carousel has two images, the grid has
 * items and the loading container is empty, so later steps see a finished screen.
 * ImageZoomActivity and PdfActivity are built by hand from the intents the screen started, because
 * Robolectric records started intents without launching them.
 */
package com.talrabex.catalog.android.product

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.ImageZoomActivity
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.adapters.ProductImageAdapter
import com.talrabex.catalog.android.adapters.ProductTechFieldAdapter
import com.talrabex.catalog.android.data.ProductData
import com.talrabex.catalog.android.fragments.ProductFragment
import com.talrabex.catalog.android.pdfHandler.PdfActivity
import com.talrabex.catalog.android.storage.CachedImage
import com.talrabex.catalog.android.storage.FileCache
import com.talrabex.catalog.android.utils.URL_STRING
import com.talrabex.catalog.android.viewmodels.ProductViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread

/** Jobs 8-10: the product screen, its images and its manual, from the home tab's first promotion. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmap decoding, so an image file lost before decoding shows
class ProductJobsTest {

    private fun texts(main: MainActivity) = AppDriver.shownTexts(main.findViewById(R.id.product_scroll_view))

    /**
     * Looks one level down, in each top-level fragment's child fragments. singleOrNull gives null
     * when none or several are found.
     */
    private fun product(main: MainActivity) =
        main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ProductFragment>().singleOrNull()

    /** Taps the first promotion (article 100101) and waits for its images and related articles. */
    private fun openDrill(): MainActivity {
        val main = AppDriver.launch()
        val promotions = main.findViewById<RecyclerView>(R.id.search_promotion_recycler)
        AppDriver.waitFor("promotions") { promotions.childCount > 0 }
        promotions.getChildAt(0).performClick()
        AppDriver.waitFor("product 100101") {
            // The two images, a filled grid and an empty loading container together mark the
            // screen as fully loaded.
            main.findViewById<ViewPager2>(R.id.fragment_product_imagecarousel)?.adapter?.itemCount == 2 &&
                main.findViewById<RecyclerView>(R.id.fragment_product_technical_info_recycler).adapter!!.itemCount > 0 &&
                main.findViewById<ViewGroup>(R.id.fragment_product_loading_container).childCount == 0
        }
        return main
    }

    @Test
    fun productScreenShowsTheArticleAndItsSiblingsGrid() {
        val main = openDrill()
        val shown = texts(main)
        for (text in listOf("Borrmaskin 18 v", "Article no: 100101", "EAN: 7314510101014", "Sladdlös borrmaskin med två växlar.",
                "Spänning", "18 V", "Vikt", "1,6 kg", "Batteri", "Ingår", "Bruksanvisning")) {
            assertTrue("$text in $shown", text in shown)
        }
        // One indicator dot for each carousel image.
        assertEquals(2, main.findViewById<LinearLayout>(R.id.fragment_product_imagecarousel_indicator).childCount)
        val logo = main.findViewById<ImageView>(R.id.logo_image_view)
        AppDriver.waitFor("supplier logo") { logo.drawable != null }
        // The image cache keeps what the screen downloaded at once, each with its file.
        fun cached() = mutableListOf<CachedImage>().also { thread { it.addAll(FileCache.getDbInstance(main).cachedImage().getAll()) }.join() }
        // The two carousel images and the supplier logo make up the three downloads.
        AppDriver.waitFor("cached images") { cached().map { it.url!! }.sorted() == listOf("/storage/images/blue.png", "/storage/images/grey.png", "/storage/logos/verkmann.png") }
        assertTrue(cached().all { File(it.filename!!).exists() })

        // One column per technical name, each a header and one row per sibling (100102, 100103).
        val grid = main.findViewById<RecyclerView>(R.id.fragment_product_technical_info_recycler)
        assertEquals(3, (grid.layoutManager as androidx.recyclerview.widget.GridLayoutManager).spanCount)
        // Cells run name by name, three at a time: the header, then 100102's value, then 100103's
        // value. A sibling without the field gets "", as 100103 has no Spänning and 100102 no
        // Effekt.
        assertEquals(
            listOf("Art. no", "100102", "100103", "Spänning", "12 V", "", "Vikt", "1,1 kg", "2,2 kg",
                "Batteri", "Ingår ej", "", "Effekt", "", "750 W"),
            (grid.adapter as ProductTechFieldAdapter).items.map { it.text }
        )
        // A cell that showed a sibling's number and is reused for a plain value opens nothing.
        val cells = grid.adapter as ProductTechFieldAdapter
        // One holder is bound to item 1 (100102) and then to item 4 (12 V). performClick returns
        // false only if the click listener from the first bind is gone.
        assertFalse(cells.createViewHolder(grid, cells.getItemViewType(1)).also { cells.bindViewHolder(it, 1); cells.bindViewHolder(it, 4) }.itemView.performClick())
        // Child 2 is 100103's cell, and tapping it opens that article.
        grid.getChildAt(2).performClick()
        AppDriver.waitFor("sibling 100103") { "Article no: 100103" in texts(main) && "Slagborrmaskin 750 w" in texts(main) }
    }

    @Test
    fun unknownArticleAndArticleWithoutSiblingsLeaveAUsableScreen() {
        val main = AppDriver.launch()
        main.displayProduct("999999")
        AppDriver.waitFor("placeholder for 999999") { "Article no: 999999" in texts(main) }
        AppDriver.waitFor("loading bar gone") { main.findViewById<ViewGroup>(R.id.fragment_product_loading_container).childCount == 0 }
        // A sibling the shop does not know is left out, and the others still come.
        val model = ProductViewModel()
        // One unknown and one known id: only 100102 is posted.
        model.getSiblings(listOf("999999", "100102"), main)
        AppDriver.waitFor("known sibling") { model.siblings.value?.map { it.id } == listOf("100102") }
        main.displayProduct("100203")
        AppDriver.waitFor("article without siblings") { "Fogsvans 550 mm" in texts(main) }
        AppDriver.waitFor("loading bar gone") { main.findViewById<ViewGroup>(R.id.fragment_product_loading_container).childCount == 0 }
        // With no siblings, no technical information section is shown.
        assertFalse("Technical information" in texts(main))

        // Siblings sent without technical information: with none carrying any the loading bar
        // still goes, and one without it gets empty cells in the grid.
        // (Transactions run at once, so the stand-in's answers wait in the looper meanwhile.)
        main.displayProduct("100102")
        // Running the pending transactions attaches ProductFragment and its children before the
        // looper delivers any response, so the loading bar can be seen while it is still up.
        main.supportFragmentManager.fragments.forEach { it.childFragmentManager.executePendingTransactions() }
        val product = product(main)!!
        product.childFragmentManager.executePendingTransactions()
        val loading = product.requireView().findViewById<ViewGroup>(R.id.fragment_product_loading_container)
        assertEquals(1, loading.childCount)
        // One sibling without technical information is enough to take the loading bar down.
        product.viewModel.siblings.value = listOf(ProductData("100101", UUID.randomUUID()))
        product.childFragmentManager.executePendingTransactions()
        assertEquals(0, loading.childCount)
        val power = ProductData.TechnicalInformation(mapOf("power" to mapOf("name" to "Effekt", "value" to "750 W")))
        product.viewModel.siblings.value = listOf(ProductData("100103", UUID.randomUUID(), technicalInformation = power), ProductData("100101", UUID.randomUUID()))
        // 100103 has power and 100101 has nothing, so the Effekt column gets "" for 100101.
        assertEquals(listOf("Art. no", "100103", "100101", "Effekt", "750 W", ""), product.productTechFieldsAdapter.items.map { it.text })
    }

    @Test
    fun carouselOpensGalleryAtThatImageAndAPageOpensItsZoom() {
        val main = openDrill()
        val carousel = main.findViewById<ViewPager2>(R.id.fragment_product_imagecarousel)
        carousel.setCurrentItem(1, false)
        val pages = carousel.getChildAt(0) as RecyclerView
        // A ViewPager2's first child is its internal RecyclerView, and the click needs page 1 to
        // be bound.
        AppDriver.waitFor("second carousel page") { pages.findViewHolderForAdapterPosition(1) != null }
        pages.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        AppDriver.waitFor("gallery") { main.findViewById<ViewPager2>(R.id.image_gallery_view_pager) != null }
        val gallery = main.findViewById<ViewPager2>(R.id.image_gallery_view_pager)
        // The gallery opens at the tapped index 1, with one indicator dot for each of its two
        // images.
        assertEquals(1, gallery.currentItem)
        assertEquals(2, main.findViewById<LinearLayout>(R.id.image_gallery_indicator).childCount)

        val galleryPages = gallery.getChildAt(0) as RecyclerView
        AppDriver.waitFor("gallery page") { galleryPages.findViewHolderForAdapterPosition(1) != null }
        galleryPages.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val zoomIntent = shadowOf(main).nextStartedActivity
        val url = (carousel.adapter as ProductImageAdapter).getItem(1).imageUrl
        assertEquals(ImageZoomActivity::class.java.name, zoomIntent.component!!.className)
        // The zoom intent carries the same address the carousel adapter holds for index 1.
        assertEquals(url, zoomIntent.getStringExtra(ImageZoomActivity.IMAGEURL))

        // The zoom page shows that same image, inlined as a PNG.
        val zoom = Robolectric.buildActivity(ImageZoomActivity::class.java, zoomIntent).setup().get()
        val web = shadowOf(zoom.findViewById<WebView>(R.id.webview))
        AppDriver.waitFor("zoomed image") { web.lastLoadDataWithBaseURL != null }
        // Takes the base64 PNG out of the data URI in the HTML handed to the WebView.
        val base64 = Regex("data:image/png;base64,([^\"]+)").find(web.lastLoadDataWithBaseURL.data)!!.groupValues[1]
        val png = Base64.decode(base64, Base64.DEFAULT)
        val shown = BitmapFactory.decodeByteArray(png, 0, png.size)
        val original = BitmapFactory.decodeFile("stubs/data$url")
        // The pixel at (1, 1) must match the file decoded directly, which shows that the image was
        // really decoded and encoded again.
        assertEquals(original.getPixel(1, 1), shown.getPixel(1, 1))
        // An image the server does not have still gives the page, without an image.
        zoomIntent.putExtra(ImageZoomActivity.IMAGEURL, "/storage/images/missing.png")
        val none = shadowOf(Robolectric.buildActivity(ImageZoomActivity::class.java, zoomIntent).setup().get().findViewById<WebView>(R.id.webview))
        // Even with no image, the page is still loaded into the WebView.
        AppDriver.waitFor("page without image") { none.lastLoadDataWithBaseURL != null }

        main.findViewById<View>(R.id.image_gallery_close_button).performClick()
        AppDriver.idle()
        // Closing removes the gallery from its container.
        assertEquals(0, main.findViewById<ViewGroup>(R.id.fragment_product_image_gallery_container).childCount)

        // Recreated (a rotation, say) with the gallery open, the activity restores it.
        pages.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        AppDriver.waitFor("gallery again") { main.findViewById<ViewGroup>(R.id.fragment_product_image_gallery_container).childCount == 1 }
        // The recreated activity still shows its bottom navigation.
        assertEquals(View.VISIBLE, AppDriver.recreate().findViewById<View>(R.id.main_bottom_nav).visibility)
    }

    @Test
    fun manualOpensWithEveryPageDrawnAndAMissingOneShowsTheToast() {
        val main = openDrill()
        main.findViewById<RecyclerView>(R.id.pdf_recycler).getChildAt(0).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PdfActivity::class.java.name, intent.component!!.className)

        val pdf = Robolectric.buildActivity(PdfActivity::class.java, intent).setup().get()
        val pages = pdf.findViewById<RecyclerView>(R.id.pdf_pages)
        AppDriver.waitFor("both pages") { pages.adapter?.itemCount == 2 && pages.findViewHolderForAdapterPosition(1) != null }
        // Exactly one .pdf lies in the cache directory, and it is byte for byte the served manual.
        val file = pdf.cacheDir.listFiles { f -> f.name.endsWith(".pdf") }!!.single()
        assertArrayEquals(File("stubs/data/storage/manuals/manual.pdf").readBytes(), file.readBytes())
        for (index in 0..1) {
            val page = (pages.findViewHolderForAdapterPosition(index)!!.itemView as ImageView).drawable as BitmapDrawable
            val bitmap = page.bitmap
            // A4 (595 x 842 pt) at the screen's width; the page's four lines of text lie in its top quarter.
            assertEquals(pdf.resources.displayMetrics.widthPixels, bitmap.width)
            // The height keeps the A4 ratio in integer arithmetic: for example, a width of 320
            // gives 320 * 842 / 595 = 452.
            assertEquals(bitmap.width * 842 / 595, bitmap.height)
            // Counts the pixels in rows top until bottom whose red channel is below 128.
            fun darkIn(top: Int, bottom: Int) = (top until bottom).sumOf { y -> (0 until bitmap.width).count { x -> Color.red(bitmap.getPixel(x, y)) < 128 } }
            // Text must darken more than 100 pixels in the top quarter and none at all in the
            // bottom half.
            assertTrue("text on page $index", darkIn(0, bitmap.height / 4) > 100)
            assertEquals(0, darkIn(bitmap.height / 2, bitmap.height))
        }

        // A manual the server does not have.
        intent.putExtra(URL_STRING, "/storage/manuals/missing.pdf")
        val missing = Robolectric.buildActivity(PdfActivity::class.java, intent).setup().get()
        AppDriver.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Could not open the manual" }
        // The viewer shows the toast and no pages.
        assertEquals(0, missing.findViewById<RecyclerView>(R.id.pdf_pages).childCount)
    }
}
