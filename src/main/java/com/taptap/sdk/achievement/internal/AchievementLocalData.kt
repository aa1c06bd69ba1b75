/*
 * Serializable achievement record whose fields all have defaults, so decoding accepts entries that
 * omit any key.
 */
package com.taptap.sdk.achievement.internal

import kotlinx.serialization.Serializable

@Serializable
data class AchievementLocalData(
    val achievementId: String = "",
    val achievementType: Int = -1,
    val steps: Int = -1,
    val timestamp: Long = 0,
    val sessionId: String = "",
)
