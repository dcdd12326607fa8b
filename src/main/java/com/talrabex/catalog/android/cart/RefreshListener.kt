/*
 * Callback the cart adapter invokes after deleting an entry from storage.
 */
package com.talrabex.catalog.android.cart

interface RefreshListener {
    fun refresh()
}
