/*
 * Startup task that passes the SDK options to TapUpdateInternal.init when executed.
 */
package com.taptap.sdk.update.internal

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

/**
 * Declares dependencies on the gid and db tasks by their fully qualified class name strings.
 */
@Initialize(dependsOn = ["com.taptap.sdk.gid.GidInitializeTask", "com.taptap.sdk.db.DBInitializeTask"])
internal class UpdateInitializeTask : InitializeTask {

    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapUpdateInternal.init(options)
    }
}
