package com.talrabex.catalog.android.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Links an image url to the local file holding its downloaded copy.
 */
@Entity
data class CachedImage ( @PrimaryKey(autoGenerate = true) var id: Int,
                         @ColumnInfo(name= url_field_name) val url:String?,
                         @ColumnInfo(name= filename_field_name) val filename:String?)
