package com.taptap.sdk.achievement.bean

import kotlinx.serialization.Serializable

/**
 * The server's answer to an unlock or increment: the achievement asked for and, when the game has
 * one, the platinum achievement's state after this request.
 */
@Serializable
data class AchievementResponse(
    val achievement: AchievementInfo,
    val platinumAchievement: AchievementInfo? = null,
)

/**
 * newlyUnlocked is true only for the request that unlocked the achievement.
 */
@Serializable
data class AchievementInfo(
    val id: String,
    val name: String,
    val currentSteps: Int = 0,
    val newlyUnlocked: Boolean = false,
)
