/*
 * Converts pixels to dp by dividing by screen density, dropping the fraction.
 */
package com.talrabex.catalog.android.extensions

import android.content.res.Resources

fun Float.toDp(resources: Resources): Int = (this / resources.displayMetrics.density).toInt()
