/*
 * Flattens org.json arrays and objects into Kotlin maps and lists, reading every value through
 * getString.
 */
package com.talrabex.catalog.android.extensions

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Merges the keys of every object in the array into one map. A key found again in a later object
 * overwrites the earlier value. Throws JSONException when an element is not an object.
 */
@Throws(JSONException::class)
fun JSONArray.toMap(): Map<String, String> {
    val result: MutableMap<String, String> = mutableMapOf()
    (0 until length()).forEach { index ->
        val jsonObject = getJSONObject(index)
        jsonObject?.let {
            jsonObject.keys().forEach { key ->
                val value: String = jsonObject.getString(key)
                result[key] = value
            }
        }
    }

    return result
}

@Throws(JSONException::class)
fun JSONObject.toMap(): Map<String, String> {
    val result: MutableMap<String, String> = mutableMapOf()
    keys().forEach { key ->
        val value: String = getString(key)
        result[key] = value
    }

    return result
}

fun JSONArray.toList(): List<String> {
    val result: MutableList<String> = mutableListOf()
    (0 until length()).forEach { index ->
        val jsonString = getString(index)
        result.add(jsonString)
    }

    return result
}

/**
 * Keeps the original JSONObject instances in array order; getJSONObject throws when an element is
 * not an object.
 */
fun JSONArray.toJsonArrayList(): List<JSONObject> {

    val result: MutableList<JSONObject> = mutableListOf()
    (0 until length()).forEach { index ->
        val jsonObject = this.getJSONObject(index)
        result.add(jsonObject)
    }
    return result
}
