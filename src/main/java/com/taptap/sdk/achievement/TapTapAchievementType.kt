/*
 * The two kinds of achievement reported in TapTapAchievementResult.achievementType.
 */
package com.taptap.sdk.achievement

enum class TapTapAchievementType { NORMAL, PLATINUM }
