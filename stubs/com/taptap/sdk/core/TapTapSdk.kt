// Stand-in for the TapTap SDK core: TapTapSdk.init keeps the application context and credentials, tracks the
// top activity, registers the services and runs the modules' init tasks (Sdk_tap_*_TaskFactory) in dependsOn
// order; a dependency on a module that is not in the build counts as done. Repeat calls for the same
// application are harmless no-ops.
package com.taptap.sdk.core

import android.app.Application
import android.content.Context
import com.taptap.sdk.achievement.options.TapTapAchievementOptions
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.initialize.Sdk_tap_achievement_TaskFactory
import com.taptap.sdk.initialize.Sdk_tap_update_TaskFactory
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.login.TapLoginService
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.startup.task.Task
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions as ModuleOptions

object TapTapSdk {
    private var initializedFor: Context? = null

    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions, vararg baseOptions: TapTapSdkBaseOptions) {
        val app = context.applicationContext ?: context
        if (app === initializedFor) return
        initializedFor = app
        TapTapKit.context = app
        TapTapKit.clientId = options.clientId
        TapTapKit.clientToken = options.clientToken
        (app as? Application)?.let { TapActivityLifecycleTracker.register(it) }
        ServiceManager.registerService(LoginService::class.java, TapLoginService)
        ServiceManager.registerService(InitializerService::class.java, Initializer)
        ServiceManager.registerService(OpenLogService::class.java, OpenLog)

        val moduleOptions = ModuleOptions(
            region = if (options.region == 1) RegionType.GLOBAL else RegionType.CN,
            clientId = options.clientId,
            clientToken = options.clientToken,
            enableToast = baseOptions.filterIsInstance<TapTapAchievementOptions>().firstOrNull()?.enableToast ?: true
        )
        val pending = (Sdk_tap_achievement_TaskFactory().create() + Sdk_tap_update_TaskFactory().create()).toMutableList()
        val present = pending.map { it.taskClass.name }.toSet()
        val done = mutableSetOf<String>()
        while (pending.isNotEmpty()) {
            val ready = pending.firstOrNull { task -> task.dependsOn.all { it !in present || it in done } }
                ?: throw IllegalStateException("init tasks depend on each other in a cycle: " + pending.map { it.name })
            pending.remove(ready)
            runTask(ready, app, moduleOptions)
            done += ready.taskClass.name
        }
    }

    private fun runTask(task: Task, app: Context, options: ModuleOptions) {
        try {
            task.taskClass.getDeclaredConstructor().newInstance().execute(app, options)
        } catch (e: Exception) {
            TapLogger.loge("TapTapSdk", "init task ${task.name} failed", e)
        }
    }

    private object Initializer : InitializerService {
        override fun getAchievementUrl(type: String): String =
            if (type == "uri") {
                "taptap://taptap.cn/achievement?client_id=${TapTapKit.clientId}"
            } else {
                "${TapHttp.serverUrl ?: ""}/achievement/page?client_id=${TapTapKit.clientId}" +
                    "&open_id=${TapTapLogin.getCurrentTapAccount()?.openId ?: ""}"
            }
    }

    /** Business logs go to the log only. */
    private object OpenLog : OpenLogService, ITapOpenlog {
        override fun obtainOpenlog(module: String, version: String): ITapOpenlog = this

        override fun reportBusinessLog(tag: String?, action: String, params: Map<String, String>) {
            TapLogger.i("openlog: action=$action, params=$params")
        }
    }
}
