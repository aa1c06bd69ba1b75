/*
 * Reports achievement call events (init, start, success, fail) as business logs through an openlog
 * helper obtained lazily from the service manager. Each track method builds a string map holding
 * the function name, the session id, and the achievement id or error details when given. It
 * encodes that map as JSON and passes it under the single key "args" to reportBizLog, which writes
 * a local log line and sends the report inside runAsync. If encoding throws, the exception is
 * logged and a placeholder text is sent in place of the JSON, so the event is still reported.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.extensions.runAsync
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString

internal object AchievementTracker {

    /**
     * Resolved once, on first access, and cast to OpenLogService.
     */
    val openLogService: OpenLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    /**
     * May be null; then reportBizLog writes only the local log line and sends nothing.
     */
    val loggerHelper: ITapOpenlog? by lazy {
        openLogService.obtainOpenlog("TapAchievement", "4.10.0")
    }

    private fun reportBizLog(
        action: String,
        paramMap: Map<String, String> = emptyMap(),
    ) = runAsync {
        TapLogger.i("reportBizLog: action=$action, params=$paramMap")
        loggerHelper?.reportBusinessLog(null, action, paramMap)
    }

    internal fun trackFail(
        funcName: String,
        sessionId: String,
        achievementId: String = "",
        errorCode: Int? = null,
        errorMsg: String? = null,
    ) {
        val args = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId,
        )
        // Error code and message are added only when non-null; the code is stored as its decimal
        // string because the map holds only strings.
        errorCode?.let {
            args.put("error_code", it.toString())
        }
        errorMsg?.let {
            args["error_msg"] = it
        }
        // The default empty achievementId leaves the key out rather than sending an empty value.
        if (achievementId.isNotEmpty()) {
            args["achievement_id"] = achievementId
        }
        val jsonString = try {
            TapJson.json.encodeToString<Map<String, String>>(args)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
        reportBizLog("fail", mapOf("args" to (jsonString ?: "json convert error")))
    }

    internal fun trackInit() {
        // Init carries no session id, so this map holds only func_name.
        val args = mutableMapOf("func_name" to "init")
        val jsonString = try {
            TapJson.json.encodeToString<Map<String, String>>(args)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
        reportBizLog("init", mapOf("args" to (jsonString ?: "json convert error")))
    }

    internal fun trackStart(
        funcName: String,
        sessionId: String,
        achievementId: String = "",
    ) {
        val args = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId,
        )
        if (achievementId.isNotEmpty()) {
            args["achievement_id"] = achievementId
        }
        val jsonString = try {
            TapJson.json.encodeToString<Map<String, String>>(args)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
        reportBizLog("start", mapOf("args" to (jsonString ?: "json convert error")))
    }

    internal fun trackSuccess(
        funcName: String,
        sessionId: String,
        achievementId: String = "",
    ) {
        val args = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId,
        )
        if (achievementId.isNotEmpty()) {
            args["achievement_id"] = achievementId
        }
        val jsonString = try {
            TapJson.json.encodeToString<Map<String, String>>(args)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
        reportBizLog("success", mapOf("args" to (jsonString ?: "json convert error")))
    }
}
