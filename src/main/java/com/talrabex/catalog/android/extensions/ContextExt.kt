/*
 * Checks runtime permissions and treats every permission as granted below API 23 (M), where
 * permissions are granted at install.
 */
package com.talrabex.catalog.android.extensions

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

fun Context.isPermissionGranted(permission: String): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return true
    }
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Returns true only if each permission is granted and stops at the first denied one; an empty
 * array gives true.
 */
fun Context.arePermissionsGranted(permissions: Array<String>): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return true
    }
    var permissionsOK = true
    for (permission in permissions) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsOK = false
            break
        }
    }
    return permissionsOK
}
