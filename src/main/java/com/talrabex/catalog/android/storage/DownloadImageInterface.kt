/*
 * Callback that receives a DownloadImage once its image has loaded.
 */
package com.talrabex.catalog.android.storage

interface DownloadImageInterface {
    fun imageLoaded( image: DownloadImage)
}
