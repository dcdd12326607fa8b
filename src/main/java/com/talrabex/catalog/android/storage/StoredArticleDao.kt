/*
 * Room queries on the article table that find, count and delete rows by the server articleId or by
 * title, not by the generated row id.
 */
package com.talrabex.catalog.android.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface StoredArticleDao {
    @Query("SELECT * FROM article")
    fun getAll(): List<StoredArticle>

    /**
     * IS, unlike =, also matches NULL, so passing null targets rows whose articleId is null; the
     * count and delete queries below behave alike.
     */
    @Query("SELECT * from article WHERE articleId IS :id")
    fun getById(id: String?): StoredArticle

    @Query("SELECT count(*) from article")
    fun count(): Int

    @Query("SELECT count(*) from article WHERE articleId IS :id")
    fun count(id: String?): Int

    @Query("DELETE from article WHERE articleId IS :id")
    fun deleteById(id: String?)

    @Query("DELETE from article WHERE title IS :title")
    fun deleteByTitle(title: String?)

    @Insert
    fun insertAll(vararg items: StoredArticle)

    @Delete
    fun delete(item: StoredArticle)
}
