// Stand-in for the TapTap SDK kit: key-value storage in SharedPreferences files named by spName.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.kit.internal.TapTapKit

object KVUtil {
    private fun prefs(spName: String): SharedPreferences =
        TapTapKit.context.getSharedPreferences(spName + "tapsdk_kv", Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(key: String, spName: String): String? = prefs(spName).getString(key, null)

    @JvmStatic
    fun putString(key: String, value: String, spName: String) {
        prefs(spName).edit().putString(key, value).apply()
    }
}
