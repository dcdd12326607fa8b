/*
 * Checks the non-UI rules behind the search filters: how FilterViewModel turns SelectedFilter
 * entries into query parts and display names, how FilterResponse drops empty values and empty
 * groups, how AllFilterAdapter's "All" row ticks and unticks a whole group, and the URL length
 * limit. The view-model test adds, removes and clears selections and reads appliedFilterString,
 * categoryIds and appliedFilterNames after each step. The adapter test makes handleSelectedFilter
 * calls and checks both the model's selectedFilters and each FilterValue's isSelected flag.
 */
package com.talrabex.catalog.android.filter

import androidx.fragment.app.Fragment
import com.talrabex.catalog.android.extensions.urlValidLength
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the search filters rest on (LiveData and the adapter need Android, so Robolectric). */
@RunWith(RobolectricTestRunner::class)
class FilterRulesTest {
    /**
     * The "category" key is handled apart from the others: its values go into categoryIds and stay
     * out of the display names.
     */
    private val brand = SelectedFilter("brand", "Varumärke", "ljusa", "Ljusa")
    private val category = SelectedFilter("category", "Kategori", "311", "Taklampor")
    private val ip = SelectedFilter("ip", "Kapslingsklass", "ip44", "IP44")

    @Test
    fun viewModelBuildsTheQueryPartsFromTheSelection() {
        val model = FilterViewModel()
        // With nothing selected, the filter string and the names are empty, while categoryIds
        // still carries its parameter name with no values.
        assertEquals("", model.appliedFilterString)
        assertEquals("&categoryIds=", model.categoryIds)
        assertEquals("", model.appliedFilterNames())

        listOf(brand, category, ip, SelectedFilter("category", "Kategori", "312", "Bordslampor")).forEach(model::addSelectedFilter)
        // Every selection, categories included, appears as key:value in the order it was added,
        // joined by commas.
        assertEquals("&filters=brand:ljusa,category:311,ip:ip44,category:312", model.appliedFilterString)
        // Only category values make up categoryIds, and only non-category names, joined by ", ",
        // make up appliedFilterNames.
        assertEquals("&categoryIds=311,312", model.categoryIds)
        assertEquals("Ljusa, IP44", model.appliedFilterNames())

        model.removeSelectedFilter(brand)
        assertEquals("IP44", model.appliedFilterNames())
        // Clearing keeps the categories chosen on the first filter screen.
        model.clearAllSelectedFilters()
        assertEquals("&filters=category:311,category:312", model.appliedFilterString)
        // Unlike clearAllSelectedFilters, removeAllFilters drops the categories too and leaves
        // filters null.
        model.removeAllFilters()
        assertEquals("", model.appliedFilterString)
        assertEquals(null, model.filters.value)
    }

    @Test
    fun responseDropsEmptyValuesAndGroupsLeftEmpty() {
        // "Tom" and "Ingen" carry empty values, and "Vikt" has no links at all.
        fun link(name: String, value: String) = """{"name":"$name","attributes":{"value":"$value"}}"""
        fun group(name: String, key: String, vararg links: String) =
            """{"name":"$name","attributes":{"filter-name":"$key"},"links":[${links.joinToString(",")}]}"""
        val json = "[" + listOf(
            group("Varumärke", "brand", link("Ljusa", "ljusa"), link("Tom", ""), link("Fjordlys", "fjordlys")),
            group("Färg", "color", link("Ingen", "")),
            group("Vikt", "weight"),
            group("Kapslingsklass", "ip", link("IP44", "ip44"))
        ).joinToString(",") + "]"

        val filters = FilterResponse(StringBuffer(json)).getFilterList()

        // Färg loses its only value and Vikt had none, so both groups are dropped. The groups that
        // remain keep their input order.
        assertEquals(listOf("brand", "ip"), filters.map { it.key })
        // Values come out unselected and in input order, with the empty-valued "Tom" removed.
        assertEquals(listOf(FilterValue("ljusa", "Ljusa", false), FilterValue("fjordlys", "Fjordlys", false)), filters[0].values)
        assertEquals("Varumärke", filters[0].name)
    }

    @Test
    fun allRowSelectsAndClearsTheWholeGroup() {
        val model = FilterViewModel()
        val adapter = AllFilterAdapter(model, RuntimeEnvironment.getApplication())
        // The "All" row sits at position 0, and its value is "All" itself.
        val all = FilterValue("All", "All", false)
        val values = listOf("ip20", "ip44", "ip65").map { FilterValue(it, it.uppercase(), false) }
        adapter.setData(Filter("ip", "Kapslingsklass", false, (listOf(all) + values).toMutableList()))
        fun selected() = model.selectedFilters.value!!.map { it.value }

        // Ticking "All" adds each real value of the group but not "All", and it ticks every
        // FilterValue.
        adapter.handleSelectedFilter(0, true, all, SelectedFilter("ip", "Kapslingsklass", "All", "All"))
        assertEquals(listOf("ip20", "ip44", "ip65"), selected())
        assertTrue(values.all { it.isSelected })

        // Unticking one value leaves the others and unticks "All".
        adapter.handleSelectedFilter(2, false, values[1], SelectedFilter("ip", "Kapslingsklass", "ip44", "IP44"))
        assertEquals(listOf("ip20", "ip65"), selected())
        assertFalse(all.isSelected)

        adapter.handleSelectedFilter(0, true, all, SelectedFilter("ip", "Kapslingsklass", "All", "All"))
        // Ticking "All" again adds only the missing ip44, at the end, so no value is listed twice.
        assertEquals("no value twice", listOf("ip20", "ip65", "ip44"), selected())
        // Unticking "All" removes every value of the group and unticks them all.
        adapter.handleSelectedFilter(0, false, all, SelectedFilter("ip", "Kapslingsklass", "All", "All"))
        assertEquals(emptyList<String>(), selected())
        assertFalse(values.any { it.isSelected })
    }

    @Test
    fun urlMayHaveAtMost2048Characters() {
        // 2048 characters is still valid and 2049 is not, so the limit is inclusive.
        assertTrue(Fragment().urlValidLength(2048))
        assertFalse(Fragment().urlValidLength(2049))
    }
}
