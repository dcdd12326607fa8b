/*
 * Hands out unique image filenames by keeping a counter in private SharedPreferences and putting
 * imagestorage_ in front of its value.
 */
package com.talrabex.catalog.android.storage

import android.content.Context
import android.content.SharedPreferences

class ImageStorage {
    //Using shared preferences to get unique filename
    companion object {
        private val IMAGECOUNTER = "imagecounter"
        private val IMAGESTORAGE = "imagestorage"
        private val base = IMAGESTORAGE + "_"

        fun getFilename(context: Context): String {
            return base + getNextName(context)
        }

        /**
         * Returns the current value and stores the next one, so on fresh preferences the first
         * call gives 0 and getFilename yields imagestorage_0. commit writes before returning, and
         * the lock stops two callers from reading the same value.
         */
        @Synchronized
        fun getNextName(context: Context): String {
            var sharedPref: SharedPreferences = context.getSharedPreferences(IMAGESTORAGE, Context.MODE_PRIVATE)
            var number: Long = sharedPref.getLong(IMAGECOUNTER, 0)
            var newNumber = number.toString()
            val edit: SharedPreferences.Editor = sharedPref.edit()
            edit.putLong(IMAGECOUNTER, number + 1)
            edit.commit()
            return newNumber
        }
    }
}
