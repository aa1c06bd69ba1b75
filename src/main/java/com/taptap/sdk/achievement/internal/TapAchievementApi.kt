package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.http.TapHttp
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface AchievementApiService {
    @FormUrlEncoded
    @POST("/achievement/v1/unlock")
    suspend fun unlock(@Field("achievement_id") achievementId: String): AchievementResponse

    @FormUrlEncoded
    @POST("/achievement/v1/increment")
    suspend fun increment(
        @Field("achievement_id") achievementId: String,
        @Field("steps") steps: Int
    ): AchievementResponse
}

/**
 * Sends unlocks and increments to the TapTap server. The service is created per request, so a
 * changed server address applies to the next call; every failure reaches callback.onFail as
 * TapHttp maps it.
 */
internal object TapAchievementApi {

    suspend fun unlockAchievement(achievementId: String, callback: TapTapCallback<AchievementResponse>) =
        request(callback) { unlock(achievementId) }

    suspend fun incrementSteps(
        achievementId: String,
        steps: Int,
        callback: TapTapCallback<AchievementResponse>
    ) = request(callback) { increment(achievementId, steps) }

    private suspend fun request(
        callback: TapTapCallback<AchievementResponse>,
        call: suspend AchievementApiService.() -> AchievementResponse
    ) {
        val result = try {
            TapHttp.create(AchievementApiService::class.java).call()
        } catch (t: Throwable) {
            callback.onFail(TapHttp.toTapException(t))
            return
        }
        callback.onSuccess(result)
    }
}
