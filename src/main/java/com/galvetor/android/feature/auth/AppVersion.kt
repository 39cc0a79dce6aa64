/*
 * Reads versionName for the running package from PackageManager.
 */
package com.galvetor.android.feature.auth

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** The app's version name; "unknown" when it can't be read. */
fun appVersionName(context: Context): String = try {
    val pm = context.packageManager
    // API 33 and newer take the flags object; older releases only have the int overload.
    val pkgInfo = if (Build.VERSION.SDK_INT >= 33) {
        pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
    } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(context.packageName, 0)
    }
    pkgInfo.versionName ?: "unknown"
} catch (_: Exception) {
    "unknown"
}
