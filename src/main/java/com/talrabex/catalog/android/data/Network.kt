/*
 * Implements NetworkDao by forwarding each call, with its language argument, straight to the
 * Litium server object. It adds no caching, retries or error handling of its own.
 */
package com.talrabex.catalog.android.data

import com.talrabex.catalog.android.servercom.Litium

class Network : NetworkDao {
    override suspend fun getCategories(language: String): List<CategoryData> = Litium.fetchCategories(language)

    override suspend fun getArticlesByCategory(category: CategoryData, language: String): List<CategoryArticles> =
        Litium.getArticlesByCategory(category,language)

    override suspend fun getArticleById(id: String, language: String): ProductData? = Litium.getArticle(id, language)
}
