/*
 * Wraps an injected NetworkDao and forwards each request to it unchanged. Any NetworkDao, such as
 * Network, can be supplied through the constructor.
 */
package com.talrabex.catalog.android.data

import android.graphics.Bitmap

class NetworkRepository(private val networkDao: NetworkDao){
    private val productImagesMap: MutableMap<String, Bitmap> = LinkedHashMap()

    suspend fun getCategories(language: String): List<CategoryData> = networkDao.getCategories(language)

    suspend fun getArticleById(id: String, language: String): ProductData? = networkDao.getArticleById(id, language)

    suspend fun getCategoryArticle(category: CategoryData, language: String) : List<CategoryArticles> =
        networkDao.getArticlesByCategory(category, language)
}
