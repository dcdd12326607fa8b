/*
 * Declares suspend calls that fetch categories, a category's articles and one article, each for a
 * language.
 */
package com.talrabex.catalog.android.data

interface NetworkDao {
    suspend fun getCategories(language : String): List<CategoryData>
    suspend fun getArticlesByCategory(category: CategoryData, language: String): List<CategoryArticles>
    suspend fun getArticleById(id: String, language: String) : ProductData?
}
