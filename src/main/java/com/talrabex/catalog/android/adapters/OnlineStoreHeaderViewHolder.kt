/*
 * Holder for an online store header row; it adds no fields or binding.
 */
package com.talrabex.catalog.android.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class OnlineStoreHeaderViewHolder(view: View): RecyclerView.ViewHolder(view)
