/*
 * Models articles listed within a category and parses them from a server JSON object whose
 * "articles" array holds one object per entry. Each entry supplies an id, "titles" and
 * "descriptions" arrays that are converted to maps, and optional image and brandname strings. The
 * title and description properties read fixed keys from those maps. toArticle copies the fields
 * into an Article, leaving the article number and image filename null.
 */
package com.talrabex.catalog.android.data

import android.graphics.Bitmap
import com.talrabex.catalog.android.extensions.toMap
import com.talrabex.catalog.android.servercom.Article
import org.json.JSONObject
import java.io.Serializable

data class CategoryArticles(
    val id: String = "",
    var titles: Map<String, String>? = null,
    var descriptions: Map<String, String>? = null,
    var imageUrl: String? = null,
    var brandname: String? = null,
    var image: Bitmap? = null
) : Serializable {
    /**
     * This falls back to "Failed" when the map is null or has no "description" key.
     */
    val description: String
        get() = descriptions?.get("description") ?: "Failed"

    val title: String
        get() = titles?.get("title") ?: "Failed"

    fun toArticle(): Article {
        return Article().apply {
            articleNumber = null
            imageUrl = this@CategoryArticles.imageUrl
            imageFilename = null
            title = this@CategoryArticles.title
            id = this@CategoryArticles.id
            brandname =  this@CategoryArticles.brandname
        }
    }

    companion object {

        /**
         * A missing "articles" key throws JSONException, while an empty array yields an empty
         * list, and array order is kept.
         */
        fun parseJson(json: JSONObject): MutableList<CategoryArticles> {
            val articles = mutableListOf<CategoryArticles>()
            val articlesArray = json.getJSONArray("articles")

            for (i in 0 until articlesArray.length()) {
                val item = articlesArray.getJSONObject(i)
                articles.add(getCategoryArticles(item))
            }

            return articles
        }

        private fun getCategoryArticles(json: JSONObject): CategoryArticles {
            // The id and both arrays are required, and their absence throws and aborts the whole
            // parse. optString returns an empty string for a missing image or brandname, so after
            // parsing those fields are never null.
            val id = json.getString("id")
            val titles = json.getJSONArray("titles").toMap()
            val descriptions = json.getJSONArray("descriptions").toMap()
            val imageUrl = json.optString("image")
            val brandname = json.optString("brandname")

            return CategoryArticles(id, titles, descriptions, imageUrl, brandname)
        }
    }
}
