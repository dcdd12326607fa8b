/*
 * Checks how SearchResponse parses answers. An empty JSON object yields no articles, and an
 * article with no "sv-SE" title takes the title given in another language, with its id as the
 * article number.
 */
package com.talrabex.catalog.android.search

import com.talrabex.catalog.android.servercom.SearchResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchResponseTest {

    @Test
    fun aFailedAnswerHoldsNoArticlesAndAMissingTitleFallsBackToAnother() {
        assertTrue(SearchResponse(StringBuffer("{}")).getArticleList("sv-SE").isEmpty())

        val answer = """{"totalHits": 1, "articles": [{"id": "100101", "titles": {"nb-NO": "Bormaskin 18 V"}}]}"""
        val article = SearchResponse(StringBuffer(answer)).getArticleList("sv-SE").single()
        assertEquals("Bormaskin 18 V", article.title)
        assertEquals("100101", article.articleNumber)
    }
}
