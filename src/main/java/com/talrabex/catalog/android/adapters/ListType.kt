/*
 * Row kinds of the articles list; their ordinals double as RecyclerView view types.
 */
package com.talrabex.catalog.android.adapters

enum class ListType {
    Header,
    Item
}
