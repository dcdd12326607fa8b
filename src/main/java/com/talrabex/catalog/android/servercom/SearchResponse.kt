package com.talrabex.catalog.android.servercom

import org.json.JSONException
import org.json.JSONObject

/**
 * The answer of HeadlessApi/Search: {"totalHits": n, "articles": [{"id", "articleNumber", "brand",
 * "titles": {"sv-SE": ..., "nb-NO": ...}, "image", "url"}]}. A failed request gives "{}", which
 * holds no articles.
 */
class SearchResponse(private val response: StringBuffer) {

    @Throws(JSONException::class)
    fun getArticleList(language: String): MutableList<Article> {
        val articles = JSONObject(response.toString()).optJSONArray("articles") ?: return mutableListOf()
        return (0 until articles.length()).map { index ->
            val json = articles.getJSONObject(index)
            val titles = json.optJSONObject("titles")
            Article().apply {
                id = json.getString("id")
                articleNumber = json.optString("articleNumber", id)
                brandname = json.optString("brand")
                // the title in the asked language, else the first one given
                title = titles?.optString(language)?.takeIf { it.isNotEmpty() }
                    ?: titles?.keys()?.takeIf { it.hasNext() }?.let { titles.getString(it.next()) }
                imageUrl = json.optString("image").takeIf { it.isNotEmpty() }
                articleUrl = json.optString("url").takeIf { it.isNotEmpty() }
            }
        }.toMutableList()
    }
}
