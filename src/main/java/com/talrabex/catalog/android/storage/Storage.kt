/*
 * Stores the search history and the cart in a Room database named room-database, kept as one
 * lazily built instance. Adding a history entry downloads its image on a new thread, replaces any
 * entry with the same title, and trims the table to the ten newest rows after deleting the image
 * files of the rows being dropped. Cart entries keep imageUrl as a JSON array of URLs. addToCart
 * downloads each one and stores the filenames as a JSON array in imageFilename, which
 * deleteFromCart parses back to delete the files.
 */
package com.talrabex.catalog.android.storage

import android.content.Context
import android.util.Log

import androidx.room.Room

import com.talrabex.catalog.android.servercom.Article

import java.io.File

import kotlin.concurrent.thread

import org.json.JSONArray

class Storage {
    companion object {
        //Database
        private var database: AppDatabase? = null
        private val DATABASE: String = "room-database"
        val TAG = "Storage"

        @Synchronized
        internal fun getDbInstance(context: Context): AppDatabase {
            if (database == null) {
                database = Room.databaseBuilder(context, AppDatabase::class.java, DATABASE).build()
            }
            return database!!
        }

        @Synchronized
        fun loadHistory(context: Context): List<SearchHistory> {
            return getDbInstance(context).searchHistory().getAll();
        }

        fun addHistory(item: SearchHistory, context: Context) {
            // Goes through the Article path, which ignores imageFilename, so the image is
            // downloaded again from imageUrl.
            addHistory(item.toArticle(), context);
        }

        @Synchronized
        fun addHistory(article: Article, context: Context) {
            // The download and all database work happen on this new thread, so the method returns
            // before the entry is stored and loadHistory may not show it yet.
            thread {
                var downloadImage: DownloadImage = DownloadImage();
                if (article.imageUrl != null) {
                    downloadImage.downloadImage(context, article.imageUrl!!, null);
                }
                // An id of 0 lets Room assign the next id, which makes the new row the newest;
                // row3 is filled with the title.
                val searchHistory = SearchHistory(0, article.title, article.brandname, article.title, article.articleNumber, article.imageUrl, downloadImage.filename, article.id);
                var database = getDbInstance(context);
                if (searchHistory.title != null) {
                    // Removing rows with the same title first makes a repeated search move to the
                    // top instead of appearing twice.
                    database.searchHistory().deleteByTitle(searchHistory.title!!);
                }
                database.searchHistory().insertAll(searchHistory);
                var imgsToDelete = database.searchHistory().getItemsToTrunc();
                for (img in imgsToDelete) {
                    try {
                        File(img.imageFilename!!).delete()
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to delete image file", e)
                    }
                }
                database.searchHistory().truncTable();
            }
        }

        fun deleteFromHistory(id: String, context: Context) {
            val database = getDbInstance(context);
            // The filename is read before deleteById removes the row that holds it.
            val filename = database.searchHistory().getById(id).imageFilename;
            if (filename != null){
                try {
                    File(filename).delete()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to delete image!")
                }

            }
            database.searchHistory().deleteById(id);
        }

        /**
         * Runs on the calling thread. For an imageUrl holding two URLs, imageFilename becomes a
         * two-element JSON array of the returned filenames, in the same order.
         */
        fun addToCart(article: StoredArticle, context: Context) {
            val database = getDbInstance(context);
            if (article.imageUrl != null) {
                val urlArray = JSONArray(article.imageUrl);
                var filenames = JSONArray();
                for (i in 0 until urlArray.length()) {
                    var downloadImage: DownloadImage = DownloadImage();
                    downloadImage.downloadImage(context, urlArray.getString(i), null);
                    filenames.put(downloadImage.filename);
                }
                article.imageFilename = filenames.toString();
            }
            database.savedArticleList().insertAll(article);
        }

        fun isStoredInCart(storedArticle: StoredArticle, context: Context): Boolean {
            // An article with no id counts as not stored, and no query is made.
            val id = storedArticle.articleId ?: return false
            return getDbInstance(context).savedArticleList().count(id) > 0
        }

        fun loadCart(context: Context): List<StoredArticle> = getDbInstance(context).savedArticleList().getAll()

        fun getNumberOfItemsInCart(context: Context): Int = getDbInstance(context).savedArticleList().count()

        fun deleteFromCart(id: String?, context: Context) {
            if (id != null) {
                val database = getDbInstance(context)
                val filename = database.savedArticleList().getById(id).imageFilename
                if (filename != null) {
                    try {
                        // A JSON array of the files, as addToCart stores it.
                        val files = JSONArray(filename)
                        for (i in 0 until files.length()) File(files.getString(i)).delete()
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to delete image!")
                    }
                }
                database.savedArticleList().deleteById(id)
            }
        }
    }
}
