package com.taptap.sdk.achievement.internal

import com.taptap.sdk.kit.internal.logError
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Scope of the module's background and main-thread work. One failed job is logged and leaves the
 * others running.
 */
internal val achievementScope = CoroutineScope(
    SupervisorJob() + CoroutineExceptionHandler { _, t -> logError("achievement job failed: ${t.message}", t) }
)
