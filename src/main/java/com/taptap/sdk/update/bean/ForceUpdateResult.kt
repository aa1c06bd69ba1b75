package com.taptap.sdk.update.bean

import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.update.extension.SESSION_PLACEHOLDER
import kotlinx.serialization.Serializable

/**
 * Answer of GET /app/v1/get-latest. forceUpdate false means no update; the other fields then
 * keep their empty defaults. releaseTime is in epoch seconds.
 */
@Serializable
class ForceUpdateResult(
    val forceUpdate: Boolean = false,
    var updateUri: String = "",
    var updateUrl: String = "",
    val download: Download = Download(),
    val forceUpdateInfo: ForceUpdateInfo = ForceUpdateInfo(),
) {
    @Serializable
    class Download(var url: String = "")

    @Serializable
    class ForceUpdateInfo(
        val versionName: String = "",
        val releaseTime: Long = 0L,
        val whatsNew: String = "",
    )

    /**
     * Fills the session placeholder that appendSessionPlaceholder put into the URLs with one fresh
     * session id, the same in all three.
     */
    fun updateSessionId() {
        val sessionId = generateSessionId()
        updateUri = updateUri.replace(SESSION_PLACEHOLDER, sessionId)
        updateUrl = updateUrl.replace(SESSION_PLACEHOLDER, sessionId)
        download.url = download.url.replace(SESSION_PLACEHOLDER, sessionId)
    }
}
