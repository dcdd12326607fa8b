/*
 * Row kinds whose ordinals serve as the RecyclerView view type numbers.
 */
package com.talrabex.catalog.android.adapters

enum class PhysicalStoreViewType {
    Item,
    Header
}
