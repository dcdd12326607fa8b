/*
 * Three menu button kinds: Search, Close and Clear.
 */
package com.talrabex.catalog.android.filter

enum class MenuButton {
    Search, Close, Clear
}
