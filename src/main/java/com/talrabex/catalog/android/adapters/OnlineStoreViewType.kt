/*
 * Row kinds an online store list can show: an item or a header.
 */
package com.talrabex.catalog.android.adapters

enum class OnlineStoreViewType {
    Item,
    Header
}
