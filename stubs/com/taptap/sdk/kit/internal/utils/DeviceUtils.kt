// Stand-in for the TapTap SDK kit: device/package helpers.
package com.taptap.sdk.kit.internal.utils

import android.content.Context

object DeviceUtils {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getPackageVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
