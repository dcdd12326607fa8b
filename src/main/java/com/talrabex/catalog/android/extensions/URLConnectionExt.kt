/*
 * Adds a Bearer Authorization header, throwing on a null or empty token, and returns the same
 * connection for chaining.
 */
package com.talrabex.catalog.android.extensions

import java.net.URLConnection

fun URLConnection.addBearerToken(token: String?): URLConnection {
    if (!token.isNullOrEmpty()) {
        this.addRequestProperty("Authorization", "Bearer $token")
    } else {
        throw Exception("Attempt to set null or empty string as token")
    }

    return this
}
