/*
 * Holds one category row: its title, its row type (Item by default), its click action and optional
 * category data.
 */
package com.talrabex.catalog.android.adapters

import android.view.View

import com.talrabex.catalog.android.data.CategoryData

data class CategoryItem(val title: String, val type: CategoryType = CategoryType.Item, val action: View.OnClickListener, val categoryId: Long, val category: CategoryData? )
