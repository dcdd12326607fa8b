/*
 * Row model for an article list: id, an article that may be filled in later, brand, image URLs,
 * row type defaulting to Item, and an optional click action.
 */
package com.talrabex.catalog.android.adapters

import android.view.View
import com.talrabex.catalog.android.servercom.Article

data class ArticleListItemData(
        val articleId: String,
        var article: Article?,
        val brandName: String?,
        val imageUrls: String?,
        val listType: ListType = ListType.Item,
        val action: View.OnClickListener?
)
