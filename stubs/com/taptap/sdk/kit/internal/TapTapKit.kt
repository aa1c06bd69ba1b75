// Stand-in for the TapTap SDK kit: the application context and client credentials kept by TapTapSdk.init.
package com.taptap.sdk.kit.internal

import android.content.Context

object TapTapKit {
    /** Kotlin callers read TapTapKit.context or call TapTapKit.getContext(). */
    @get:JvmName("appContext")
    lateinit var context: Context

    @JvmStatic
    fun getContext(): Context = context

    @JvmStatic
    var clientId: String = ""

    @JvmStatic
    var clientToken: String = ""
}
