/*
 * Creates one NetworkRepository over a new Network on first access.
 */
package com.talrabex.catalog.android.data

class AppComponent {
    val networkRepository by lazy { NetworkRepository(Network()) }
}
