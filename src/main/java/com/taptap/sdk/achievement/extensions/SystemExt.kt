/*
 * Helpers that run suspend blocks on a chosen dispatcher: runAsync and runOnMainWithDelay launch
 * new jobs in achievementScope on IO or Main, while dispatchMain switches the calling coroutine to
 * Main and resumes after the block.
 */
package com.taptap.sdk.achievement.extensions

import com.taptap.sdk.achievement.internal.achievementScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 在协程中放回主线程执行.
 */
internal suspend fun dispatchMain(block: suspend () -> Unit) {
    withContext(Dispatchers.Main) {
        block()
    }
}

/**
 * 异步线程
 */
internal fun runAsync(block: suspend () -> Unit): Job =
    achievementScope.launch(Dispatchers.IO) {
        block()
    }

/**
 * 在主线程执行
 */
internal fun runOnMain(block: suspend () -> Unit): Job =
    runOnMainWithDelay(0, block)

internal fun runOnMainWithDelay(delayMillis: Long = 0, block: suspend () -> Unit) =
    achievementScope.launch(context = Dispatchers.Main) {
        // A zero delay returns at once, so runOnMain still posts the block to the main dispatcher
        // rather than running it inline.
        delay(delayMillis)
        block()
    }
