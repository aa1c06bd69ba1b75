package com.taptap.sdk.achievement.web

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebView of the achievements page. Its chrome client is always InnerChromeClient, which forwards
 * to settingChromeClient when one is set.
 */
internal class AchievementWebView(context: Context) : WebView(context) {

    var settingChromeClient: WebChromeClient? = null

    /**
     * true: a page's alert, confirm or prompt waits for the user's answer in the dialog.
     */
    var alertBlock: Boolean = true

    init {
        webChromeClient = InnerChromeClient(this)
        // Links of the page open in this view, not in a browser.
        webViewClient = WebViewClient()
    }
}
