/*
 * Marks a technical-field row as either a header or an ordinary item.
 */
package com.talrabex.catalog.android.adapters

enum class ProductTechFieldType {
    Header,
    Item
}
