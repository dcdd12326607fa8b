/*
 * Builds a category tree from a JSON object by turning each element of "categories" into a child
 * CategoryData, recursively. All fields are read once during construction.
 */
package com.talrabex.catalog.android.data

import com.talrabex.catalog.android.extensions.toList
import com.talrabex.catalog.android.utils.UUID_EMPTY
import org.json.JSONObject
import java.io.Serializable
import java.util.UUID

data class CategoryData(val json: JSONObject): Serializable {

    /**
     * A missing or empty systemId becomes UUID_EMPTY, but a non-empty malformed value makes
     * UUID.fromString throw.
     */
    val systemId: UUID = json.optString("systemId").let { if (it.isNotEmpty()) UUID.fromString(it) else UUID_EMPTY}
    val id: Long = json.optLong("id")
    val language: String
    val name: String
    val categories: List<CategoryData>

    init {
        // The first "names" element supplies "Key" as the language and "Value" as the name, for
        // example {"Key":"en","Value":"Tools"}. A missing or empty array gives "", and a missing
        // key throws.
        language = json.optJSONArray("names")
            ?.toList()?.firstOrNull()?.let { JSONObject(it).getString("Key") } ?: ""
        name = json.optJSONArray("names")
            ?.toList()?.firstOrNull()?.let { JSONObject(it).getString("Value") } ?: ""
        categories = json.optJSONArray("categories")?.toList()?.map {CategoryData(JSONObject(it))} ?: emptyList()
    }
}
