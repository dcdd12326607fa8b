/*
 * Shows one cached image full-screen in a WebView with pinch zoom. The image URL comes from the
 * IMAGEURL extra. A worker thread loads the bitmap through FileCache, encodes it as a base64 PNG
 * and inlines it into a small HTML page. The page is then handed back to the UI thread for the
 * WebView to load.
 */
package com.talrabex.catalog.android.activities

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.webkit.WebView
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.storage.FileCache
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

class ImageZoomActivity : Activity() {
    companion object {
        val IMAGEURL = "imageurl"
    }

    private lateinit var webView: WebView
    private lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_zoom_activity)
        webView = findViewById(R.id.webview)
        // Turns on pinch zoom, hides the on-screen zoom buttons and fits wide content to the
        // screen at first.
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        url = intent.getStringExtra(IMAGEURL)

        // Loading from the cache and encoding run off the main thread so they do not block the UI.
        thread { displayImage() }
    }

    private fun displayImage() {
        val bmp = FileCache.loadImage(url, this)

        var webHTMLString: String ="<html><style>\n" +
                ".verticalhorizontal {\n" +
                "    display: table-cell;\n" +
                "    height: 300px;\n" +
                "    text-align: center;\n" +
                "    width: 300px;\n" +
                "    vertical-align: middle;\n" +
                "}\n" +
                "</style>\n" +
                "<body> <center><div class=\"verticalhorizontal\">\n" +
                "    <img src=\"{IMAGE_PLACEHOLDER}\" alt=\"centered image\" />\n" +
                "</div>\n" +
                "</center>"

        val baos = ByteArrayOutputStream()
        // A null bitmap writes nothing, so the data URI then carries no image bytes.
        bmp?.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val imageAsString = "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)

        // Embedding the bytes as a data URI means the page needs no file or network access to show
        // the image.
        webHTMLString = webHTMLString.replace("{IMAGE_PLACEHOLDER}", imageAsString)
        // WebView may only be touched from the UI thread, so the load is posted back to it.
        runOnUiThread {
            webView.loadDataWithBaseURL("file:///android_asset/", webHTMLString, "text/html", "utf-8", "")
        }

    }
}
