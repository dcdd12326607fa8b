/*
 * Converts an Int by widening it to Float and delegating to toDp.
 */
package com.talrabex.catalog.android.extensions

import android.content.res.Resources

fun Int.toDp(resources: Resources): Int {
    return this.toFloat().toDp(resources)
}
