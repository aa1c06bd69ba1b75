/*
 * Turns the force-update dialog's view and click events into business logs. Each event is first
 * written to TapLogger, then sent through the OpenLog service's logger when that service is
 * registered.
 */
package com.taptap.sdk.update.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Reports the force-update dialog's views and clicks as business logs of the module.
 */
internal object UpdateTracker {

    /**
     * Looked up once, on the first report, and kept even when null; with no OpenLogService
     * registered, every later report is only written to TapLogger.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        ServiceManager.getService(OpenLogService::class.java)
            ?.obtainOpenlog("TapUpdate", "4.10.0")
    }

    fun trackView(pageName: String) {
        report("view", mapOf("page_name" to pageName))
    }

    fun trackClick(pageName: String, buttonName: String) {
        report("click", mapOf("page_name" to pageName, "button_name" to buttonName))
    }

    private fun report(action: String, params: Map<String, String>) {
        TapLogger.i("reportBizLog: action=$action, params=$params")
        loggerHelper?.reportBusinessLog(null, action, params)
    }
}
