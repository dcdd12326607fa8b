/*
 * Room entity for one search history row, holding the fields of an Article plus the local image
 * filename.
 */
package com.talrabex.catalog.android.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.talrabex.catalog.android.servercom.Article

@Entity
data class SearchHistory(
    @PrimaryKey(autoGenerate = true) var id: Int,
    val title: String?,
    val brandname: String?,
    val row3: String?,
    val articleNumber: String?,
    val imageUrl: String?,
    val imageFilename: String?,
    val articleId: String?) {
    /**
     * Copies the fields onto a new Article, with articleId becoming the Article id; the row id and
     * row3 are not carried over.
     */
    fun toArticle(): Article {
        var article: Article = Article();
        article.articleNumber = articleNumber;
        article.imageUrl = imageUrl;
        article.imageFilename = imageFilename;
        article.title = title;
        article.id = articleId;
        article.brandname = brandname;
        return article;
    }
}
