package com.taptap.sdk.update.extension

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.TypedValue

/** Value of a session query parameter until ForceUpdateResult.updateSessionId fills it. */
internal const val SESSION_PLACEHOLDER = "__session_id__"

fun runOnMainWithDelay(delayMillis: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, delayMillis)
}

/** dp to pixels. */
fun Float.toPx(): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics).toInt()

/** Adds the query parameter key=SESSION_PLACEHOLDER, e.g. "a?x=1" -> "a?x=1&key=__session_id__". */
fun String.appendSessionPlaceholder(key: String): String {
    val separator = if (contains('?')) '&' else '?'
    return "$this$separator$key=$SESSION_PLACEHOLDER"
}
