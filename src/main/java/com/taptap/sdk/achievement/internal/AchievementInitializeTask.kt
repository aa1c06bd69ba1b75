/*
 * Startup task, ordered after the gid, database and login tasks, that copies region, client
 * credentials and the toast setting from the SDK options into TapAchievementInternal, starts a
 * background upload of stored achievement data, then tracks initialization.
 */
package com.taptap.sdk.achievement.internal

import android.content.Context
import com.taptap.sdk.achievement.extensions.runAsync
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(
    dependsOn = [
        "com.taptap.sdk.gid.GidInitializeTask",
        "com.taptap.sdk.db.DBInitializeTask",
        "com.taptap.sdk.login.LoginInitializeTask"]
)
internal class AchievementInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapAchievementInternal.apply {
            isInitialized = true
            regionType = options.region
            clientId = options.clientId
            clientToken = options.clientToken
            // runAsync returns immediately, so the upload may start before isToastEnable below is
            // assigned.
            runAsync { tryUploadLocalData() }
            isToastEnable = options.enableToast
        }

        AchievementTracker.trackInit()
    }
}
