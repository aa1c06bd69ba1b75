/*
 * Holds the achievement module's options, currently whether an unlock toast is shown, and renders
 * them as JSON through the shared TapJson encoder in toString.
 */
package com.taptap.sdk.achievement.options

import android.support.annotation.Keep

import com.taptap.sdk.core.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * The TapTap achievement module options.
 *
 */
@Keep
@Serializable
data class TapTapAchievementOptions(
    /**
     * Whether achievement unlock toast is displayed or not.
     */
    val enableToast: Boolean = true
) : TapTapSdkBaseOptions {
    override fun toString(): String {
        return checkNotNull(try {
            TapJson.json.encodeToString(this)
        } catch (e: Exception) {
            // An encoding failure is logged, and the null result then makes toString throw
            // IllegalStateException.
            TapLogger.loge("TapJson", throwable = e)
            null
        })
    }
}
