package com.taptap.sdk.achievement.ui

/**
 * Told by AchievementToastView when one toast has finished its hold time.
 */
internal interface ToastCallback {
    fun onAnimEnd()
}
