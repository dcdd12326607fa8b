/*
 * Room database over three entity tables at schema version 3; Room generates the implementation of
 * each abstract DAO accessor.
 */
package com.talrabex.catalog.android.storage

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = arrayOf(SearchHistory::class, StoredArticle::class, CachedImage::class), version = 3)
abstract class AppDatabase : RoomDatabase() {
    abstract fun searchHistory(): SearchHistoryDao
    abstract fun savedArticleList(): StoredArticleDao
    abstract fun cachedImage(): CachedImageDao
}
