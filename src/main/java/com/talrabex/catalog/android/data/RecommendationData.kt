/*
 * Wraps one recommendation JSON object and reads all its fields once, at construction: the uri is
 * trimmed by a regex, the ids become UUIDs, and each products entry becomes a RecommendedProduct.
 */
package com.talrabex.catalog.android.data

import com.talrabex.catalog.android.extensions.toList
import org.json.JSONObject
import java.util.UUID

/**
 * find takes the first "HeadlessApi" through the end of the line, e.g. "/a/HeadlessApi/p/1" gives
 * "HeadlessApi/p/1".
 */
private const val REGEX_PATTERN_URI_START = "HeadlessApi.*"

private const val REGEX_PATTERN_STORAGE_START = "(?<=/).*\\.jpg"

data class RecommendationData(
    val json: JSONObject,
) {
    // Keeps the uri from "HeadlessApi" on, or the whole uri if it has no such part
    val uri = json.optString("uri").let {
        val match = REGEX_PATTERN_URI_START.toRegex().find(it)

        match?.value ?: it
    }
    val systemId: UUID = UUID.fromString(json.optString("systemId").takeIf(String::isNotEmpty))
    /**
     * A missing or empty sessionId gives null instead of being parsed.
     */
    val sessionId = json.optString("sessionId").takeIf(String::isNotEmpty)?.let(UUID::fromString)
    val name = json.optString("name")
    val images = json.optJSONArray("images")?.toList()
    /**
     * A missing products array gives null, not an empty list.
     */
    val products = json.optJSONArray("products")?.toList()?.map { RecommendedProduct(JSONObject(it)) }
}
