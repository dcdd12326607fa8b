package com.talrabex.catalog.android.pdfHandler

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.servercom.Litium
import com.talrabex.catalog.android.utils.URL_STRING

import java.io.File
import java.io.FileOutputStream
import java.net.URL

import kotlin.concurrent.thread

/**
 * Shows a manual. The "url" extra is a path below Litium.LITIUM_BASE_URL, as image paths are. The
 * file is downloaded into cacheDir off the main thread, and its pages are drawn with PdfRenderer,
 * one page per row, as each row comes into view.
 */
class PdfActivity : Activity() {
    private val TAG = "PdfActivity"

    private lateinit var pages: RecyclerView
    private lateinit var progress: ProgressBar
    private var descriptor: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)
        pages = findViewById(R.id.pdf_pages)
        pages.layoutManager = LinearLayoutManager(this)
        progress = findViewById(R.id.pdf_progress)

        val url = intent.getStringExtra(URL_STRING) ?: ""
        thread {
            try {
                val file = download(url)
                runOnUiThread { showPdf(file) }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to download pdf", e)
                runOnUiThread {
                    progress.visibility = View.GONE
                    Toast.makeText(this, R.string.pdf_failed, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        renderer?.close()
        descriptor?.close()
    }

    /**
     * Runs on the calling thread. Each url has its own file, so opening the same manual again
     * overwrites it.
     */
    private fun download(url: String): File {
        val file = File(cacheDir, Integer.toHexString(url.hashCode()) + ".pdf")
        with(URL(Litium.LITIUM_BASE_URL + url.removePrefix("/")).openConnection()) {
            doInput = true
            connect()
            getInputStream().use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output, DEFAULT_BUFFER_SIZE) }
            }
        }
        return file
    }

    private fun showPdf(file: File) {
        progress.visibility = View.GONE
        try {
            val fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            descriptor = fileDescriptor
            val pdfRenderer = PdfRenderer(fileDescriptor)
            renderer = pdfRenderer
            pages.adapter = PageAdapter(pdfRenderer)
        } catch (e: Throwable) {
            // The renderer is native to the device; where it is missing or the file is no PDF,
            // the downloaded file is kept and the screen stays open without pages.
            Log.e(TAG, "Failed to open pdf " + file.absolutePath, e)
            Toast.makeText(this, R.string.pdf_failed, Toast.LENGTH_LONG).show()
        }
    }

    private inner class PageAdapter(private val pdfRenderer: PdfRenderer) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val imageView = ImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                adjustViewBounds = true
            }
            return object : RecyclerView.ViewHolder(imageView) {}
        }

        override fun getItemCount(): Int {
            return pdfRenderer.pageCount
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as ImageView).setImageBitmap(renderPage(position))
        }

        /**
         * Draws the page at the screen's width on white. PdfRenderer allows one open page at a
         * time, so the page is closed before returning.
         */
        private fun renderPage(index: Int): Bitmap? {
            try {
                val page = pdfRenderer.openPage(index)
                try {
                    val width = resources.displayMetrics.widthPixels
                    val height = width * page.height / page.width
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    return bitmap
                } finally {
                    page.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to render page $index", e)
                return null
            }
        }
    }
}
