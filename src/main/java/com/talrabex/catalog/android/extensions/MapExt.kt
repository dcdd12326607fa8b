/*
 * Serializes a map into an unencoded query string, so {a=1, b=2} becomes "a=1&b=2".
 */
package com.talrabex.catalog.android.extensions

fun <K, V> Map<K, V>.toApiQuery(): String {
    return this.toList().joinToString("&") { "${it.first}=${it.second}" }
}
