package com.taptap.sdk.achievement

/**
 * Receives the results of unlock and increment calls. An abstract class, so Java callers override
 * only the methods they need; the code-only success is a no-op unless overridden.
 */
abstract class TapAchievementCallback {

    open fun onAchievementSuccess(code: Int) {}

    abstract fun onAchievementSuccess(code: Int, result: TapTapAchievementResult)

    abstract fun onAchievementFailure(achievementId: String, errorCode: Int, errorMsg: String)
}
