// Stand-in for the TapTap SDK common: runs a suspend block again after a failure, as the strategy says;
// the last failure is thrown.
package com.taptap.sdk.common.network.retry

import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

object RetryUtils {
    suspend fun <T> retry(strategy: RetryStrategy, block: suspend () -> T): T {
        var attempt = 1
        while (true) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (attempt >= strategy.maxAttempts) throw e
            }
            attempt++
            delay(strategy.delayMillis)
        }
    }
}
