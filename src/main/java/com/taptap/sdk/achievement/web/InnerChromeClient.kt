/*
 * Forwards the browser-chrome callbacks of an AchievementWebView to the optional client that the
 * view exposes as settingChromeClient, and falls back to the framework default when that client is
 * absent. JavaScript alert, confirm and prompt dialogs are handled differently: when no delegate
 * takes them, native AlertDialogs are built on the view's context. The view's alertBlock flag,
 * read at each dialog callback, decides when the page's JsResult is confirmed. When it is false,
 * the result is confirmed before any dialog appears. When it is true, the result is settled only
 * when the user presses a button.
 */
package com.taptap.sdk.achievement.web

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.Gravity
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout

/**
 * Keeps the owning view so that every callback reads its current settingChromeClient and
 * alertBlock, so a change to either applies from the next callback without recreating this client.
 */
internal class InnerChromeClient(val webView: AchievementWebView) : WebChromeClient() {
    override fun getDefaultVideoPoster(): Bitmap? {
        // A null poster from the delegate also falls through to super, so a delegate that returns
        // null still gets the framework default; the progress view below works the same way.
        return webView.settingChromeClient?.defaultVideoPoster ?: super.getDefaultVideoPoster()
    }

    override fun getVideoLoadingProgressView(): View? {
        return webView.settingChromeClient?.videoLoadingProgressView
            ?: super.getVideoLoadingProgressView()
    }

    override fun getVisitedHistory(callback: ValueCallback<Array<String>>?) {
        // For these Unit callbacks the elvis reaches super only when settingChromeClient is null,
        // because a delegate call returns Unit rather than null; a present delegate fully replaces
        // the default behaviour.
        webView.settingChromeClient?.getVisitedHistory(callback)
            ?: super.getVisitedHistory(callback)
    }

    override fun onCloseWindow(window: WebView?) {
        webView.settingChromeClient?.onCloseWindow(window) ?: super.onCloseWindow(window)
    }

    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        webView.settingChromeClient?.onConsoleMessage(message, lineNumber, sourceID)
            ?: super.onConsoleMessage(message, lineNumber, sourceID)
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // For Boolean callbacks, a non-null answer from a present delegate is returned as is,
        // whether true or false, and super decides only when there is no delegate.
        return webView.settingChromeClient?.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            ?: super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }

    override fun onExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        currentQuota: Long,
        estimatedSize: Long,
        totalUsedQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?
    ) {
        webView.settingChromeClient?.onExceededDatabaseQuota(
            url, databaseIdentifier, currentQuota,
            estimatedSize, totalUsedQuota, quotaUpdater
        ) ?: super.onExceededDatabaseQuota(
            url, databaseIdentifier,
            currentQuota,
            estimatedSize, totalUsedQuota, quotaUpdater
        )
    }

    override fun onGeolocationPermissionsHidePrompt() {
        webView.settingChromeClient?.onGeolocationPermissionsHidePrompt()
            ?: super.onGeolocationPermissionsHidePrompt()
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        webView.settingChromeClient?.onGeolocationPermissionsShowPrompt(origin, callback)
            ?: super.onGeolocationPermissionsShowPrompt(origin, callback)
    }

    override fun onHideCustomView() {
        webView.settingChromeClient?.onHideCustomView() ?: super.onHideCustomView()
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String, result: JsResult): Boolean {
        // With alertBlock false the page is released at once, so the script goes on while the
        // dialog or delegate is still showing, and the confirm in the button handler is skipped so
        // the result is settled only once.
        if (!webView.alertBlock) { //如果不拦截，则直接confirm
            result.confirm()
        }
        // Only a delegate answer of true suppresses the built-in dialog; false or no delegate both
        // fall through to it, unlike onJsConfirm and onJsPrompt, where any present delegate
        // decides.
        if (webView.settingChromeClient?.onJsAlert(view, url, message, result) == true) {
            return true
        }
        val builder = AlertDialog.Builder(webView.context)
        builder.setMessage(message)
        // The dialog is not cancelable, so with alertBlock true the OK button is the only path
        // that confirms the result and lets the page's alert call return.
        builder.setCancelable(false)
        builder.setPositiveButton(
            android.R.string.ok
        ) { dialog, _ ->
            dialog.dismiss()
            if (webView.alertBlock) {
                result.confirm()
            }
        }
        val dialog: Dialog = builder.create()
        dialog.show()
        // Returning true tells WebView the alert is handled here, so WebView shows no dialog of
        // its own.
        return true
    }

    override fun onJsBeforeUnload(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        return webView.settingChromeClient?.onJsBeforeUnload(view, url, message, result)
            ?: super.onJsBeforeUnload(
                view,
                url,
                message,
                result
            )
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult
    ): Boolean {
        if (!webView.alertBlock) { //如果不拦截，则直接confirm
            result.confirm()
        }
        // Any present delegate takes over entirely, and its false or null answer becomes false
        // without the built-in dialog being shown.
        if (webView.settingChromeClient != null) {
            return (webView.settingChromeClient?.onJsConfirm(
                view,
                url,
                message,
                result
            ) == true)
        }
        // One listener serves both buttons and which tells them apart: BUTTON_POSITIVE confirms
        // and BUTTON_NEGATIVE cancels. With alertBlock false the result was already settled above,
        // so a tap only closes the dialog.
        val listener = DialogInterface.OnClickListener { _, which ->
            if (webView.alertBlock) { //如果拦截
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    result.confirm()
                } else {
                    result.cancel()
                }
            }
        }
        AlertDialog.Builder(webView.context)
            .setMessage(message).setCancelable(false).setPositiveButton(
                android.R.string.ok, listener
            ).setNegativeButton(android.R.string.cancel, listener).show()
        // The dialog is shown and the call returns true at once, while the JsResult stays pending
        // until a button settles it when alertBlock is true.
        return true
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult
    ): Boolean {
        if (!webView.alertBlock) { //如果不拦截，则直接confirm
            result.confirm()
        }

        // As in onJsConfirm, a present delegate alone answers the prompt, and no built-in dialog
        // is shown.
        if (webView.settingChromeClient != null) {
            return (webView.settingChromeClient?.onJsPrompt(
                view,
                url,
                message,
                defaultValue,
                result
            ) == true)
        }
        val input = EditText(webView.context)
        input.setText(defaultValue)
        // Places the cursor after the prefilled text; this step is skipped for null, since
        // setText(null) leaves the field empty.
        if (null != defaultValue) {
            input.setSelection(defaultValue.length)
        }
        val density = webView.context.resources.displayMetrics.density
        // The positive button passes the text in the field at the moment of the tap as the
        // prompt's return value.
        val listener = DialogInterface.OnClickListener { _, which ->
            if (webView.alertBlock) { //如果拦截
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    result.confirm(input.text.toString())
                } else {
                    result.cancel()
                }
            }
        }
        // The message is used as the dialog title, with the input field as the dialog body.
        AlertDialog.Builder(webView.context)
            .setTitle(message).setView(input).setCancelable(false)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).show()
        val layoutParams =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        // Converts 16 dp to pixels for the side margins, for example 32 px at a density of 2.0;
        // the conversion truncates rather than rounds.
        val margin = (16 * density).toInt()
        layoutParams.setMargins(
            margin,
            0,
            margin,
            0
        )
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        input.layoutParams = layoutParams
        val padding = (15 * density).toInt()
        // The left padding is 5 dp smaller than the other sides; at a density of 2.0 this gives 20
        // px on the left and 30 px elsewhere.
        input.setPadding(padding - (5 * density).toInt(), padding, padding, padding)
        return true
    }

    override fun onJsTimeout(): Boolean {
        return webView.settingChromeClient?.onJsTimeout() ?: super.onJsTimeout()
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        webView.settingChromeClient?.onPermissionRequest(request)
            ?: super.onPermissionRequest(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        webView.settingChromeClient?.onPermissionRequestCanceled(request)
            ?: super.onPermissionRequestCanceled(request)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        webView.settingChromeClient?.onProgressChanged(view, newProgress)
            ?: super.onProgressChanged(view, newProgress)
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        webView.settingChromeClient?.onReceivedIcon(view, icon) ?: super.onReceivedIcon(view, icon)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        webView.settingChromeClient?.onReceivedTitle(view, title)
            ?: super.onReceivedTitle(view, title)
    }

    override fun onReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) {
        webView.settingChromeClient?.onReceivedTouchIconUrl(view, url, precomposed)
            ?: super.onReceivedTouchIconUrl(view, url, precomposed)
    }

    override fun onRequestFocus(view: WebView?) {
        webView.settingChromeClient?.onRequestFocus(view) ?: super.onRequestFocus(view)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        webView.settingChromeClient?.onShowCustomView(view, callback)
            ?: super.onShowCustomView(view, callback)
    }

    override fun onShowFileChooser(
        webView1: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // The parameter is named webView1 so that the owning webView property stays reachable; the
        // WebView passed by the framework is what the delegate and super receive.
        return webView.settingChromeClient?.onShowFileChooser(
            webView1,
            filePathCallback,
            fileChooserParams
        ) ?: super.onShowFileChooser(webView1, filePathCallback, fileChooserParams)
    }


    override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
        // Handles the ConsoleMessage overload; the three-argument onConsoleMessage above is
        // forwarded separately, each to the delegate's matching overload only.
        return webView.settingChromeClient?.onConsoleMessage(
            message
        ) ?: super.onConsoleMessage(message)
    }

    override fun onShowCustomView(
        view: View?,
        requestedOrientation: Int,
        callback: CustomViewCallback?
    ) {
        // The orientation overload goes to the delegate's own overload, not through the
        // two-argument onShowCustomView in this class.
        webView.settingChromeClient?.onShowCustomView(view, requestedOrientation, callback)
            ?: super.onShowCustomView(view, requestedOrientation, callback)
    }
}
