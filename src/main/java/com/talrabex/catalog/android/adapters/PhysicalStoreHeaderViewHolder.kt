/*
 * Holder for the physical store header row; it binds no data.
 */
package com.talrabex.catalog.android.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class PhysicalStoreHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {}
