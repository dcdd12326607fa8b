package com.talrabex.catalog.android.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedImageDao {
    @Query("SELECT * FROM $entity_name WHERE url_field_name = :url")
    fun getByUrl(url: String): CachedImage?

    @Query("SELECT * FROM $entity_name")
    fun getAll(): List<CachedImage>

    /**
     * Returns every row, the same as getAll.
     */
    @Query("SELECT * FROM $entity_name")
    fun getItemsToTrunc(): List<CachedImage>

    /**
     * Removes only the rows; the image files on disk are kept.
     */
    @Query("DELETE FROM $entity_name")
    fun truncTable()

    /**
     * Every row is inserted with id 0, so a row another thread inserted meanwhile is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg items: CachedImage)

    @Delete
    fun delete(item: CachedImage)
}
