/*
 * Static facade of the achievement module: each method passes its arguments unchanged to
 * TapAchievementInternal, which receives the callback, the requests and the toast setting.
 * @JvmStatic lets Java call these as plain static methods.
 */
package com.taptap.sdk.achievement

import com.taptap.sdk.achievement.internal.TapAchievementInternal

/**
 * Public entry of the achievement module; each call goes to TapAchievementInternal.
 */
object TapTapAchievement {

    @JvmStatic
    fun registerCallback(callback: TapAchievementCallback) =
        TapAchievementInternal.registerAchievementCallback(callback)

    @JvmStatic
    fun unlock(achievementId: String?) {
        // A null id is passed on as is; TapAchievementInternal decides what happens with it.
        TapAchievementInternal.unlockAchievement(achievementId)
    }

    @JvmStatic
    fun increment(achievementId: String, steps: Int) {
        TapAchievementInternal.incrementSteps(achievementId, steps)
    }

    @JvmStatic
    fun showAchievements() = TapAchievementInternal.showAchievements()

    @JvmStatic
    fun setToastEnable(enable: Boolean) {
        TapAchievementInternal.isToastEnable = enable
    }
}
