/*
 * Holds a bitmap together with its reassignable image URL.
 */
package com.talrabex.catalog.android.data

import android.graphics.Bitmap

class ImageObject (bitmap : Bitmap, url : String) {
    val bmp : Bitmap = bitmap
    var imageUrl : String = url
}
