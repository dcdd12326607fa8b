/*
 * Room queries for the search history table, which treat the ten rows with the highest id as the
 * newest.
 */
package com.talrabex.catalog.android.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SearchHistoryDao {
    @Query("SELECT * FROM searchhistory ORDER BY id DESC")
    fun getAll(): List<SearchHistory>

    @Query("SELECT * FROM searchhistory WHERE articleId = :id")
    fun getById(id: String): SearchHistory

    @Query("DELETE FROM searchhistory WHERE articleId = :id")
    fun deleteById(id: String)

    @Query("DELETE FROM searchhistory WHERE title = :title")
    fun deleteByTitle(title: String)

    @Insert
    fun insertAll(vararg searchHistory: SearchHistory)

    @Delete
    fun delete(searchHistory: SearchHistory)

    @Query("DELETE FROM searchhistory WHERE id NOT IN (SELECT id FROM searchhistory ORDER BY id DESC LIMIT 10)")
    fun truncTable()

    /**
     * Selects exactly the rows truncTable deletes, so callers read it first to remove their files;
     * with ids 1 to 12, both cover ids 1 and 2.
     */
    @Query("SELECT * FROM searchhistory WHERE id NOT IN (SELECT id FROM searchhistory ORDER BY id DESC LIMIT 10)")
    fun getItemsToTrunc(): List<SearchHistory>
}
