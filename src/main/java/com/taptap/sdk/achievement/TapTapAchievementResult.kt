package com.taptap.sdk.achievement

/**
 * One achievement's outcome as handed to TapAchievementCallback.
 */
class TapTapAchievementResult(
    val achievementId: String,
    val achievementName: String,
    val achievementType: TapTapAchievementType,
    val currentSteps: Int,
)
