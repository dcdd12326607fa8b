/*
 * Downloads an image from a path relative to the server base URL into a file under the app's files
 * directory, and loads such files into ImageViews or Bitmaps. Each instance tracks one image
 * through its url and filename fields. The download methods refuse to run once filename is set,
 * while loadImage and loadBitmap overwrite both fields directly. The ImageView variants do file
 * and decoding work on a new thread and post the view update to the main looper, showing
 * image_missing when decoding fails.
 */
package com.talrabex.catalog.android.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.servercom.Litium
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.concurrent.thread

class DownloadImage() {

    private val TAG = "DownloadImage"

    private var url:String? = null
    /**
     * Absolute path of the image file; set by a download or load call and read by getBitmap,
     * loadImage(ImageView) and clearImageFromDisc.
     */
    var filename:String? = null
        private set

    private var downloadedImageListener : DownloadImageInterface? = null

    /**
     * Copies on the calling thread, as downloadImageBlocking does, so neither may run on the main
     * thread, where Android forbids network access. Errors are only logged.
     */
    fun downloadImage(context: Context, url: String) {
        // Each instance handles a single image
        if (filename != null) {
            throw Exception("Reuse of DownloadImage!!")
        }

        // The url argument is a path appended directly to the base URL.
        this.url = Litium.LITIUM_BASE_URL + url
        // Assigned before the connection opens, so it stays set even when the copy fails, and a
        // second download call on this instance then throws.
        filename = context.filesDir.absolutePath + ImageStorage.getFilename(context)
        try {
            with(URL(this.url).openConnection()) {
                doInput = true
                connect()
                val input = getInputStream()
                val stream = FileOutputStream(filename!!)
                input.copyTo(stream,DEFAULT_BUFFER_SIZE)
                stream.flush()
                stream.close()
            }
        } catch (e:Exception) {
            Log.e(TAG, "Failed to download image", e)
        }

    }

    /**
     * Same steps as downloadImage(context, url); it returns only after the copy ends or fails.
     */
    fun downloadImageBlocking(context: Context, url: String) {
        if (filename != null) {
            throw Exception("Reuse of DownloadImage!!")
        }

        this.url = Litium.LITIUM_BASE_URL + url
        filename = context.filesDir.absolutePath + ImageStorage.getFilename(context)
        try {
            with(URL(this.url).openConnection()) {
                doInput = true
                connect()
                val input = getInputStream()
                val stream = FileOutputStream(filename!!)
                input.copyTo(stream,DEFAULT_BUFFER_SIZE)
                stream.flush()
                stream.close()
            }
        } catch (e:Exception) {
            Log.e(TAG, "Failed to download image", e)
        }

    }

    /**
     * Returns at once, because the copy and decode run on a background thread. With a null
     * imageView the file is still written and only the view updates are skipped.
     */
    fun downloadImage(context: Context, url: String, imageView: ImageView?) {
        if (filename != null) {
            throw Exception("Reuse of DownloadImage!!")
        }

        this.url = Litium.LITIUM_BASE_URL + url
        filename = context.filesDir.absolutePath + ImageStorage.getFilename(context)
        thread {
            try {
                with(URL(this.url).openConnection()) {
                    doInput = true
                    connect()
                    val input = getInputStream()
                    val stream = FileOutputStream(filename!!)
                    input.copyTo(stream,DEFAULT_BUFFER_SIZE)
                    stream.flush()
                    stream.close()
                }
                try {
                    // createFromPath yields null when the file cannot be decoded, which selects
                    // the image_missing branch below.
                    val img = BitmapDrawable.createFromPath(filename)
                    // Views may only be touched on the main thread, so the result is posted to its
                    // looper.
                    android.os.Handler(Looper.getMainLooper()).post {
                        if (img != null) {
                            imageView?.setImageDrawable(img)
                        } else {
                            imageView?.setImageResource(R.drawable.image_missing)
                        }
                    }
                } catch (e:Exception) {
                    android.os.Handler(Looper.getMainLooper()).post {
                        imageView?.setImageResource(R.drawable.image_missing)
                    }
                }

            } catch (e:Exception) {
                // A failed download also ends with image_missing in the view.
                Log.e(TAG, "Failed to download image", e)
                android.os.Handler(Looper.getMainLooper()).post {
                    imageView?.setImageResource(R.drawable.image_missing)
                }
            }
        }
    }

    private fun notifyListeners(image: DownloadImage) {
        if (downloadedImageListener != null) {
            downloadedImageListener!!.imageLoaded(image)
        }
    }

    /**
     * Does nothing when filename was never set; the result of delete is ignored.
     */
    fun clearImageFromDisc() {
        if (filename != null) {
            val f = File(filename!!)
            f.delete()
        }
    }

    /**
     * Points this instance at an already stored file without the reuse check, so a later download
     * call on it throws.
     */
    fun loadImage(imageUrl: String?, imageFilename: String?, image: ImageView?) {
        url = imageUrl
        filename = imageFilename
        thread {
                try {
                    val img = BitmapDrawable.createFromPath(imageFilename)
                    android.os.Handler(Looper.getMainLooper()).post {
                        if (img != null) {
                            image?.setImageDrawable(img)
                        } else {
                            image?.setImageResource(R.drawable.image_missing)
                        }
                    }
                } catch (e:Exception) {
                    android.os.Handler(Looper.getMainLooper()).post {
                        image?.setImageResource(R.drawable.image_missing)
                    }
                }

        }
    }

    /**
     * Uses the stored filename. Unlike the other loader, a null decode result is passed to
     * setImageDrawable, which clears the view instead of showing image_missing.
     */
    fun loadImage(image: ImageView?) {
        thread {
            try {
                val img = BitmapDrawable.createFromPath(filename)
                android.os.Handler(Looper.getMainLooper()).post {
                    image?.setImageDrawable(img)
                }
            } catch (e:Exception) {
                android.os.Handler(Looper.getMainLooper()).post {
                    image?.setImageResource(R.drawable.image_missing)
                }
            }
        }
    }

    /**
     * Decodes on the calling thread; null when the file is missing or cannot be decoded.
     */
    fun getBitmap() : Bitmap? {
        return BitmapFactory.decodeFile(filename)
    }

    /**
     * Sets both fields as loadImage does, then decodes synchronously through getBitmap.
     */
    fun loadBitmap(imageUrl: String?, imageFilename: String?): Bitmap?
    {
        url = imageUrl
        filename = imageFilename
        return getBitmap()
    }

}
