/*
 * Holds a locally stored article as a Room row of table "article" and turns it back into the
 * server-side Article.
 */
package com.talrabex.catalog.android.storage

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.talrabex.catalog.android.servercom.Article

@Entity(tableName = "article")
data class StoredArticle(
    @PrimaryKey(autoGenerate = true) var id: Int,
    var title: String?,
    var brandname: String?,
    val articleNumber: String?,
    val imageUrl: String?,
    var imageFilename: String?,
    var articleId: String?,
    var articleUrl: String?
) {
    /**
     * Builds a new Article from this row; brandname and the generated row id are dropped, and
     * articleId becomes Article.id.
     */
    fun toArticle(): Article {
        val article = Article()
        article.articleNumber = articleNumber
        article.imageUrl = imageUrl
        article.imageFilename = imageFilename
        article.title = title
        article.id = articleId
        article.articleUrl = articleUrl

        return article
    }
}
