/*
 * Immutable title/value pair shown as one ActiveTechFieldAdapter row.
 */
package com.talrabex.catalog.android.adapters

data class ArticleTechFieldData(val title: String, val value: String)
