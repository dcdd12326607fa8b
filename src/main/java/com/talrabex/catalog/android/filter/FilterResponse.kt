/*
 * Turns a JSON array response into Filter objects with their selectable values. getFilterList
 * reads each element's title, id and link list, and hands the links to getValueList. getValueList
 * makes one unselected FilterValue per link. Values with empty text are dropped, and then any
 * filter left with no values is dropped. A missing key raises JSONException, which stops the whole
 * parse.
 */
package com.talrabex.catalog.android.filter

import org.json.JSONArray
import org.json.JSONException

class FilterResponse(private val response: StringBuffer) {

    private val attributes = "attributes"
    private val filterName = "filter-name"
    private val name = "name"
    private val links = "links"
    private val value = "value"

    @Throws(JSONException::class)
    fun getFilterList(): List<Filter> {
        val jsonArray = JSONArray(response.toString())
        val filterList = mutableListOf<Filter>()
        for (index in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(index)
            val title = jsonObject.getString(name)
            val child = jsonObject.getJSONObject(attributes)
            val filterId = child.getString(filterName)
            val filterLinks = jsonObject.getJSONArray(links)
            val values = getValueList(filterLinks)

            val filter = Filter(
                filterId,
                title,
                false,
                values
            )
            filterList.add(filter)
        }
        // Filters without any values are dropped
        return filterList.filter { it.values.isNotEmpty() }
    }

    @Throws(JSONException::class)
    private fun getValueList(values: JSONArray): MutableList<FilterValue> {
        val valueList = mutableListOf<FilterValue>()
        for (index in 0 until values.length()) {
            val jsonObject = values.getJSONObject(index)
            // The link's attributes.value fills FilterValue.value, and its own name fills
            // FilterValue.name.
            val title = jsonObject.getJSONObject(attributes).getString(value)
            val valueId = jsonObject.getString(name)
            val filterValue = FilterValue(title, valueId, false)
            valueList.add(filterValue)
        }
        // For example, links with values "Red" and "" leave one entry; if every value is empty,
        // getFilterList drops the whole filter.
        return valueList.filter { it.value.isNotEmpty() }.toMutableList()
    }
}
