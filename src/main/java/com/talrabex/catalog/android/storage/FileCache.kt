/*
 * Keeps a cache of downloaded images: rows in a Room database named cache-database map each URL to
 * a local filename, and the image files live on disk. Lookups go through getByUrl. A hit loads the
 * stored file. A miss downloads the image, inserts a row, deletes the files of the rows the DAO
 * marks for trimming, then trims the table. Every method that changes the table locks the
 * companion object, either with @Synchronized or with synchronized(this) inside a thread lambda,
 * where this is still the companion.
 */
package com.talrabex.catalog.android.storage

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView

import androidx.room.Room

import java.io.File

import kotlin.concurrent.thread

class FileCache {
    companion object {
        /**
         * Built lazily by getDbInstance and shared by every caller in the process; it is a
         * separate database from the one Storage opens.
         */
        private var database: AppDatabase? = null
        private val DATABASE: String = "cache-database"
        val TAG = "FileCache"

        /**
         * Synchronized so two threads calling at once cannot both see null and build two
         * databases.
         */
        @Synchronized
        internal fun getDbInstance(context: Context): AppDatabase {
            if (database == null) {
                database = Room.databaseBuilder(context, AppDatabase::class.java, DATABASE).build()
            }
            return database!!
        }


        /**
         * Returns at once; the lookup and any download run on a new thread, and a miss hands off
         * to the ImageView variant of addFileToCache, which starts a second thread.
         */
        fun loadImage(url: String, imageView: ImageView, context: Context) {
            thread {
                val image = getDbInstance(context).cachedImage().getByUrl(url)
                if (image != null) {
                    DownloadImage().loadImage(url, image.filename, imageView)
                } else {
                    addFileToCache(url, context, imageView)
                }
            }
        }

        /**
         * Does the database read and any download on the calling thread; Room, built here without
         * allowMainThreadQueries, rejects database calls made on the main thread.
         */
        fun loadImage(url: String, context: Context): Bitmap? {
            val image: CachedImage? = getDbInstance(context).cachedImage().getByUrl(url)
            if (image != null) {
                val downloadImage = DownloadImage()
                downloadImage.loadBitmap(url, image.filename)
                return downloadImage.getBitmap()
            } else {
                return addFileToCache(url, context)
            }
        }

        @Synchronized
        fun addFileToCache(url: String, context: Context): Bitmap? {
            var downloadImage = DownloadImage();
            downloadImage.downloadImageBlocking(context, url);
            // A failed download gives no bitmap and is not cached.
            val bitmap = downloadImage.getBitmap() ?: return null
            var database = getDbInstance(context);
            database.cachedImage().insert(url, downloadImage.filename);
            // Read before truncTable, since these are the rows truncTable removes and their
            // filenames are lost once it runs.
            var imgsToDelete = database.cachedImage().getItemsToTrunc();
            for (img in imgsToDelete){
                try {
                    File(img.filename!!).delete()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to delete image file", e)
                }
            }
            database.cachedImage().truncTable();
            return bitmap
        }

        fun addFileToCache(url: String, context: Context, imageView: ImageView){
            thread {
                var downloadImage = DownloadImage()
                // Downloaded on this thread, so the file is whole before it is shown and cached. A
                // failed download leaves no file and is not cached.
                downloadImage.downloadImage(context, url);
                downloadImage.loadImage(url, downloadImage.filename, imageView)
                if (!File(downloadImage.filename!!).exists()) return@thread
                // The lock is taken here, on the thread that changes the table.
                synchronized(this) {
                    var database = getDbInstance(context);
                    database.cachedImage().insert(url, downloadImage.filename);
                    var imgsToDelete = database.cachedImage().getItemsToTrunc();
                    for (img in imgsToDelete){
                        try {
                            File(img.filename!!).delete()
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to delete image file", e)
                        }
                    }
                    database.cachedImage().truncTable();
                }
            }
        }
        /**
         * Same insert and trim steps as the blocking addFileToCache, but it downloads through
         * downloadImage instead of downloadImageBlocking and returns null, caching nothing, when
         * no bitmap comes back.
         */
        @Synchronized
        fun downloadImage(url: String, context: Context): Bitmap? {
            val downloadImage = DownloadImage()
            downloadImage.downloadImage(context, url)
            val bitmap = downloadImage.getBitmap() ?: return null
            val database = getDbInstance(context)
            database.cachedImage().insert(url, downloadImage.filename)
            val imgsToDelete = database.cachedImage().getItemsToTrunc()
            for (img in imgsToDelete) {
                try {
                    File(img.filename!!).delete()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to delete image file", e)
                }
            }
            database.cachedImage().truncTable()
            return bitmap
        }
    }
}
