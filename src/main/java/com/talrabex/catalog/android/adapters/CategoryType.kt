/*
 * Kinds of rows a category list can show: a header or an item.
 */
package com.talrabex.catalog.android.adapters

enum class CategoryType {
    Header,
    Item
}
