/*
 * Holds one online store row: id, title, stock flag, optional click action and row type.
 */
package com.talrabex.catalog.android.adapters

import android.view.View

data class OnlineStoreData(val id: String?, val title: String?, val onClick: View.OnClickListener? = null, val inStock: Boolean, val viewType: OnlineStoreViewType = OnlineStoreViewType.Item)
