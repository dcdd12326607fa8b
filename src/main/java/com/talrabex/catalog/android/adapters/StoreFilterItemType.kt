/*
 * Names the three row kinds a store filter list shows.
 */
package com.talrabex.catalog.android.adapters

enum class StoreFilterItemType {
  Header,
  City,
  Store
}
