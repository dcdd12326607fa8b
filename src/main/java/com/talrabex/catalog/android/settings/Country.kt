/*
 * Pairs a display name with a numeric id; toString shows only the name.
 */
package com.talrabex.catalog.android.settings

class Country(val country: String, val id: Int) {
    override fun toString(): String {
        return "$country"
    }
}
