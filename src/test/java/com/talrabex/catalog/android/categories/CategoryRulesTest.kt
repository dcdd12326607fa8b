/*
 * Checks two parts of the category logic: CategoryData building a nested category tree from JSON,
 * and ArticlesViewModel paging a category's articles into allArticles. The paging tests call
 * getArticlesFromCategoriesSearch through the load helper, which returns only once the completion
 * callback has run and the model's scope has no child jobs left. Each assertion therefore reads a
 * settled list. Each paging test starts with AppDriver.resetApp and a fresh model, so its page
 * numbers count from an empty list.
 */
package com.talrabex.catalog.android.categories

import androidx.lifecycle.viewModelScope
import com.talrabex.catalog.android.AppDriver
import com.talrabex.catalog.android.data.CategoryData
import com.talrabex.catalog.android.utils.UUID_EMPTY
import com.talrabex.catalog.android.viewmodels.ArticlesViewModel
import kotlinx.coroutines.job
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** The rules the categories rest on: parsing the category tree, and paging the article lists. */
@RunWith(RobolectricTestRunner::class)
class CategoryRulesTest {

    @Test
    fun categoryDataReadsTheTree() {
        // The root's systemId is blank and the leaf has none, so both paths must end up as
        // UUID_EMPTY. The root lists two names, and the first one, Swedish, is expected to give
        // both name and language.
        val json = JSONObject("""{"id":30,"systemId":"","names":[{"Key":"sv-SE","Value":"Belysning"},{"Key":"nb-NO","Value":"Lys"}],
            "categories":[{"id":31,"systemId":"b8a0e6a4-1d5c-4c55-9f0e-2f7c3c1f6a31","names":[{"Key":"sv-SE","Value":"Inomhus"}],
            "categories":[{"id":311,"names":[{"Key":"sv-SE","Value":"Taklampor"}]}]}]}""")

        val category = CategoryData(json)

        assertEquals(UUID_EMPTY, category.systemId)
        assertEquals(30L, category.id)
        assertEquals("Belysning", category.name)
        assertEquals("sv-SE", category.language)
        // single() also asserts that there is exactly one child at this level.
        val child = category.categories.single()
        assertEquals(UUID.fromString("b8a0e6a4-1d5c-4c55-9f0e-2f7c3c1f6a31"), child.systemId)
        assertEquals("Taklampor", child.categories.single().name)
        // A node with no "categories" key gets an empty list, not null.
        assertEquals(emptyList<CategoryData>(), child.categories.single().categories)
        assertEquals(UUID_EMPTY, child.categories.single().systemId)
    }

    /** Loads [page] of the stand-in's articles and returns the article ids the list then holds. */
    private fun load(model: ArticlesViewModel, mainCategoryId: String, page: Int): List<String> {
        // The flag is set only by the completion callback. The wait below also needs the scope to
        // have no running child jobs, so no coroutine is still writing allArticles when the ids
        // are read.
        var done = false
        // Passing { throw it } as the error callback makes any failure surface in the test rather
        // than being dropped.
        model.getArticlesFromCategoriesSearch(mainCategoryId, "", page, RuntimeEnvironment.getApplication(), { throw it }) { done = true }
        AppDriver.waitFor("page $page") { done && model.viewModelScope.coroutineContext.job.children.none() }
        return model.allArticles.value!!.map { it.articleId }
    }

    @Test
    fun articlePagesReplaceAppendAndEnd() {
        AppDriver.resetApp()
        val model = ArticlesViewModel()
        // The stand-in holds 10 lamps; pages of 4 show the paging that 101 a page needs 102 for.
        ArticlesViewModel::class.java.getDeclaredField("ARTICLE_AMOUNT").apply { isAccessible = true }.setInt(model, 4)
        // With isAll set, the category id alone selects the articles.
        model.isAll.value = true

        // Page 1 with 4 per page gives 4 ids out of 10, so paging is not over yet.
        val first = load(model, "30", 1)
        assertEquals(4, first.size)
        assertFalse(model.outOfPages)
        val second = load(model, "30", 2)
        // Page 2 appends and does not replace: 8 ids, and the first 4 are unchanged.
        assertEquals(8, second.size)
        assertEquals(first, second.take(4))

        // Page 2 is loaded already: nothing is fetched.
        model.getArticlesFromCategoriesSearch("30", "", 2, RuntimeEnvironment.getApplication(), { throw it }) { throw AssertionError("fetched again") }
        // No child job means no request was launched.
        assertTrue(model.viewModelScope.coroutineContext.job.children.none())

        // Page 3 has only 10 - 8 = 2 ids left, fewer than the 4 asked for. The list ends at 10
        // distinct ids, and the short page sets outOfPages.
        val third = load(model, "30", 3)
        assertEquals(10, third.size)
        assertEquals(10, third.toSet().size)
        assertTrue("a short page ends paging", model.outOfPages)

        // Loading page 1 again replaces the whole list with the first 4 ids instead of appending.
        assertEquals(first, load(model, "30", 1))
    }

    @Test
    fun allSendsNoCategoryIdsAndALeafItsOwn() {
        AppDriver.resetApp()
        val model = ArticlesViewModel()
        // Ids of a category outside the level would leave nothing, were they sent.
        model.categoryIds.value = mutableListOf("111")
        model.isAll.value = true
        // All five articles under 31 come back although categoryIds holds 111, which shows the ids
        // were left out.
        assertEquals(listOf("300101", "300102", "300103", "300201", "300202"), load(model, "31", 1).sorted())

        // With isAll false the selected id 311 is sent, which narrows the same category to three
        // articles.
        model.categoryIds.value = mutableListOf("311")
        model.isAll.value = false
        assertEquals(listOf("300101", "300102", "300103"), load(model, "31", 1).sorted())
    }
}
