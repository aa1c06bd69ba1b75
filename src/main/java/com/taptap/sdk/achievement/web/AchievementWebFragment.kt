package com.taptap.sdk.achievement.web

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Full-screen dialog showing the signed-in account's achievements page from the TapTap server,
 * used when the TapTap client is not installed. Back closes it.
 */
@Suppress("DEPRECATION")
internal class AchievementWebFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val service = ServiceManager.getService(InitializerService::class.java) as InitializerService
        return AchievementWebView(inflater.context).apply { loadUrl(service.getAchievementUrl("web")) }
    }
}
