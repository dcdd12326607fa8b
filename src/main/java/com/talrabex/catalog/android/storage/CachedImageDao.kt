package com.talrabex.catalog.android.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query

@Dao
interface CachedImageDao {
    @Query("SELECT * FROM $entity_name WHERE url_field_name = :url")
    fun getByUrl(url: String): CachedImage?

    @Query("SELECT * FROM $entity_name")
    fun getAll(): List<CachedImage>

    /**
     * Uses the same condition as truncTable, so calling it first returns exactly the rows that
     * truncTable will remove.
     */
    @Query("SELECT * FROM $entity_name WHERE id NOT IN (SELECT id FROM $entity_name ORDER BY id DESC LIMIT 100)")
    fun getItemsToTrunc(): List<CachedImage>

    /**
     * Keeps the 100 newest rows. Removes only the rows; the image files on disk are kept.
     */
    @Query("DELETE FROM $entity_name WHERE id NOT IN (SELECT id FROM $entity_name ORDER BY id DESC LIMIT 100)")
    fun truncTable()

    /**
     * SQLite gives the row the next id, so the newest rows have the highest ids.
     */
    @Query("INSERT INTO $entity_name ($url_field_name, $filename_field_name) VALUES (:url, :filename)")
    fun insert(url: String, filename: String?)

    @Delete
    fun delete(item: CachedImage)
}
