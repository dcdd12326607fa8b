package com.talrabex.catalog.android.storage

/**
 * Table and column names of CachedImage. The table name is the one Room gives the entity by
 * default, and CachedImageDao's SQL names the url column literally, so these values must stay.
 */
const val entity_name = "CachedImage"
const val url_field_name = "url_field_name"
const val filename_field_name = "filename_field_name"
