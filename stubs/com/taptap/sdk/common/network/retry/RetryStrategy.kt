// Stand-in for the TapTap SDK common: how RetryUtils.retry repeats a failing request.
package com.taptap.sdk.common.network.retry

sealed class RetryStrategy(val maxAttempts: Int, val delayMillis: Long) {
    /** A fixed small delay between a few attempts. */
    class Fixed(maxAttempts: Int = 3, delayMillis: Long = 300) : RetryStrategy(maxAttempts, delayMillis)
}
