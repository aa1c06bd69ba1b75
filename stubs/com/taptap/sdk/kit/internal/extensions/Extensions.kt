// Stand-in for the TapTap SDK kit: the small extensions the modules call (session ids, TapTap client check,
// toasts, view visibility, debounced clicks, dates, dp to px).
package com.taptap.sdk.kit.internal.extensions

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import com.taptap.sdk.kit.internal.TapTapKit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** Package name of the TapTap client app. */
val tapPkgName: String = "com.taptap"

fun generateSessionId(): String = UUID.randomUUID().toString()

fun isTapInstalled(): Boolean = try {
    TapTapKit.context.packageManager.getPackageInfo(tapPkgName, 0)
    true
} catch (e: Exception) {
    false
}

fun showToast(msg: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(TapTapKit.context, msg, Toast.LENGTH_SHORT).show() }
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/** Clicks closer than [intervalMillis] to the previous handled click are dropped. */
fun View.setDebounceClickListener(intervalMillis: Long = 500, onClick: (View) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (last == 0L || now - last >= intervalMillis) {
            last = now
            onClick(it)
        }
    }
}

/** Seconds since the epoch as yyyy-MM-dd. */
fun Long.toDateString(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(this * 1000))

/** dp to px. */
fun Float.toPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
