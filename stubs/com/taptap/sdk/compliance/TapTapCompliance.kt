// Stand-in for the TapTap SDK compliance (a plain stand-in): every startup is allowed, answering 500 through
// the registered callback on the main thread.
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.Handler
import android.os.Looper

object TapTapCompliance {
    private var callback: TapTapComplianceCallback? = null

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        this.callback = callback
    }

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun startup(activity: Activity, userIdentifier: String) {
        Handler(Looper.getMainLooper()).post { callback?.onComplianceResult(500, emptyMap<String, Any>()) }
    }

    @JvmStatic
    fun exit() {
    }
}
