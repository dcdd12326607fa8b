/*
 * Wraps one product JSON object and reads its fields once, at construction; variants are nested
 * product objects built the same way, recursively.
 */
package com.talrabex.catalog.android.data

import android.graphics.Bitmap
import com.talrabex.catalog.android.extensions.toList
import org.json.JSONObject
import java.util.UUID

data class RecommendedProduct(
    val json: JSONObject,
) {
    val uri = json.optString("uri")
    val name = json.optString("name")
    val images = json.optJSONArray("images")?.toList()
    val description = json.optString("description")
    val systemId = UUID.fromString(json.optString("systemId"))
    val sessionId = UUID.fromString(json.optString("sessionId"))
    /**
     * Starts empty and is the only mutable field; as a body property it is left out of the
     * data-class equals and hashCode.
     */
    val imageMap: MutableMap<String, Bitmap> = mutableMapOf()
    /**
     * orEmpty makes a missing variants array an empty list, while a missing images array stays
     * null.
     */
    val variants = json.optJSONArray("variants")?.toList()?.map { RecommendedProduct(JSONObject(it)) }.orEmpty()
    val articleId = json.optString("articleId")
}
