// Stand-in for the TapTap SDK kit: the SDK's logger (android.util.Log) and the logInfo/logError shorthands.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    private const val TAG = "TapSDK"

    @JvmStatic
    fun i(msg: String?) {
        Log.i(TAG, msg ?: "")
    }

    @JvmStatic
    @JvmOverloads
    fun loge(tag: String?, msg: String? = null, throwable: Throwable? = null) {
        Log.e(tag ?: TAG, msg ?: throwable?.message ?: "", throwable)
    }
}

fun logInfo(msg: String?) = TapLogger.i(msg)

fun logError(msg: String?, throwable: Throwable? = null) = TapLogger.loge(null, msg, throwable)
