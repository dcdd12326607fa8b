/*
 * Holds one chosen filter as a key and a value, each with a display name.
 */
package com.talrabex.catalog.android.filter

data class SelectedFilter(var key: String,
                          var keyName: String,
                          var value: String,
                          var valueName: String)
