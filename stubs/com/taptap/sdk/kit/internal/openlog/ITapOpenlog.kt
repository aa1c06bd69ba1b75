// Stand-in for the TapTap SDK kit: a module's business-log reporter.
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {
    fun reportBusinessLog(tag: String?, action: String, params: Map<String, String>)
}
