/*
 * Fetches the force-update configuration for this app's package name and version code, rewrites
 * its links with session placeholders, and reports the outcome through a callback.
 * checkForceUpdate drives a retried request and runs preprocessResult on each result before
 * handing it over.
 */
package com.taptap.sdk.update.network

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.update.bean.ForceUpdateResult
import com.taptap.sdk.update.extension.appendSessionPlaceholder

class UpdateRepository(
    private val apiService: UpdateApiService
) {

    /**
     * Each of the three links gets its own query key, and updateSessionId runs only after all
     * three have been rewritten.
     */
    private fun preprocessResult(result: ForceUpdateResult) {
        result.updateUri = result.updateUri.appendSessionPlaceholder("sess_id")
        result.updateUrl = result.updateUrl.appendSessionPlaceholder("utm_sid")
        result.download.url = result.download.url.appendSessionPlaceholder("sid")
        result.updateSessionId()
    }

    suspend fun checkForceUpdate(callback: TapTapCallback<ForceUpdateResult>) {
        val packageName = TapTapKit.context.packageName
        val versionCode = DeviceUtils.getPackageVersionCode(TapTapKit.context)
        val checked = try {
            // Request and preprocessing run inside the retried block; only an error escaping the
            // retry reaches onFail. onSuccess runs once, outside it.
            RetryUtils.retry(RetryStrategy.Fixed()) {
                val result = apiService.checkForceUpdate(packageName, versionCode)
                preprocessResult(result)
                result
            }
        } catch (t: Throwable) {
            // A fixed message is used when the throwable carries none.
            callback.onFail(TapTapException(t.message ?: "获取强更配置失败"))
            // Returning here keeps onSuccess from also firing after onFail.
            return
        }
        callback.onSuccess(checked)
    }

}
