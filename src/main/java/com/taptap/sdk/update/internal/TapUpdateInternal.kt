package com.taptap.sdk.update.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTapInstalled
import com.taptap.sdk.kit.internal.extensions.tapPkgName
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.update.bean.ForceUpdateResult
import com.taptap.sdk.update.dialog.TapForceUpdateDialog
import com.taptap.sdk.update.dialog.TapForceUpdateErrorDialog
import com.taptap.sdk.update.extension.runOnMainWithDelay
import com.taptap.sdk.update.network.UpdateApiService
import com.taptap.sdk.update.network.UpdateRepository
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object TapUpdateInternal {

    private var initialized = false

    private val updateScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, t -> logError("update job failed: ${t.message}", t) }
    )

    fun init(options: TapTapSdkOptions) {
        initialized = true
    }

    /**
     * Runs the check off the main thread; the dialogs are shown on the main thread over the top
     * activity. Before the SDK is initialized there is no context to check with, so nothing runs.
     */
    fun checkForceUpdate() {
        if (!initialized) {
            logError("checkForceUpdate: TapTapSdk not initialized")
            return
        }
        val callback = object : TapTapCallback<ForceUpdateResult> {
            override fun onSuccess(result: ForceUpdateResult) {
                logInfo("checkForceUpdate success: forceUpdate=${result.forceUpdate}")
                if (result.forceUpdate) {
                    runOnMainWithDelay(0L) { showForceUpdateDialog(result) }
                }
            }

            override fun onCancel() {}

            override fun onFail(exception: TapTapException) {
                logError("checkForceUpdate failed: ${exception.message}")
                runOnMainWithDelay(0L) { showErrorDialog() }
            }
        }
        updateScope.launch {
            // The service is created per check, so a changed server address applies to the retry.
            val repository = try {
                UpdateRepository(TapHttp.create(UpdateApiService::class.java))
            } catch (t: Throwable) {
                callback.onFail(TapHttp.toTapException(t))
                return@launch
            }
            repository.checkForceUpdate(callback)
        }
    }

    private fun showForceUpdateDialog(result: ForceUpdateResult) {
        val activity = TapActivityLifecycleTracker.topActivity ?: return
        TapForceUpdateDialog(activity, result) { openUpdate(activity, result) }.show()
    }

    private fun showErrorDialog() {
        val activity = TapActivityLifecycleTracker.topActivity ?: return
        TapForceUpdateErrorDialog(activity) { checkForceUpdate() }.show()
    }

    /**
     * The TapTap client's page when the client is installed, else the update page in a browser.
     * The dialog stays up: the old version must not be played on.
     */
    private fun openUpdate(activity: Activity, result: ForceUpdateResult) {
        val intent = if (isTapInstalled()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(result.updateUri)).setPackage(tapPkgName)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(result.updateUrl))
        }
        activity.startActivity(intent)
    }
}
