/*
 * Shows a full-screen prompt that the user cannot cancel, offering only two choices: accept an
 * update or quit the app. The constructor sets up the window, inflates the layout, fills in the
 * version, release date and release notes from the ForceUpdateResult, and wires both buttons. Each
 * button reports its click to UpdateTracker before acting. Showing the dialog records a view
 * event, and each onStart resizes the root container for the current orientation.
 */
package com.taptap.sdk.update.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.isTapInstalled
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.toDateString
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.update.R
import com.taptap.sdk.update.bean.ForceUpdateResult
import com.taptap.sdk.update.extension.runOnMainWithDelay
import com.taptap.sdk.update.extension.toPx
import com.taptap.sdk.update.internal.UpdateTracker
import com.taptap.sdk.update.utils.getScreenHeight
import com.taptap.sdk.update.utils.getScreenWidth
import kotlin.system.exitProcess

/**
 * onUpdateConfirm is run on each debounced confirm click, and the dialog does not dismiss itself
 * when that happens.
 */
class TapForceUpdateDialog(
    private val context: Context,
    private val updateInfo: ForceUpdateResult,
    private val onUpdateConfirm: () -> Unit,
) : Dialog(context) {
    /**
     * All view fields are looked up lazily, so none of them may be read before setContentView has
     * run in init.
     */
    private val rootContainer: LinearLayout by lazy {
        findViewById(R.id.force_update_root)
    }

    private val exitGame: TextView by lazy {
        findViewById(R.id.force_update_exit)
    }

    private val updateConfirm: TextView by lazy {
        findViewById(R.id.force_update_confirm)
    }

    private val gameVersion: TextView by lazy {
        findViewById(R.id.force_update_game_version)
    }

    private val updateDate: TextView by lazy {
        findViewById(R.id.force_update_date)
    }

    private val updateContent: TextView by lazy {
        findViewById(R.id.force_update_content)
    }

    private val tipsContainer: ViewGroup by lazy {
        findViewById(R.id.tips_container)
    }

    /**
     * Android requires requestFeature to be called before any content is added, so the window
     * setup must stay ahead of setContentView.
     */
    init {
        window?.apply {
            attributes = attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT;
                gravity = Gravity.CENTER
            }
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            requestFeature(Window.FEATURE_NO_TITLE)
        }
        setContentView(R.layout.tapupdate_dialog_force_update)
        // With both flags false, neither the back key nor an outside touch closes the dialog; only
        // the buttons decide what happens.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initView()
        // The view event fires each time the dialog is shown, not when it is built.
        setOnShowListener {
            UpdateTracker.trackView("tap_force_update_confirm_dialog")
        }
    }

    private fun initView() {
        exitGame.setDebounceClickListener {
            UpdateTracker.trackClick("tap_force_update_confirm_dialog", "tap_update_quit_but")
            // After 300 ms on the main thread, exitProcess(0) ends the whole process rather than
            // just closing the dialog.
            runOnMainWithDelay(300L) {
                exitProcess(0)
            }
        }
        updateConfirm.setDebounceClickListener{
            UpdateTracker.trackClick("tap_force_update_confirm_dialog", "tap_update_confirm_but")
            onUpdateConfirm.invoke()
        }
        gameVersion.text = updateInfo.forceUpdateInfo.versionName
        updateDate.text = updateInfo.forceUpdateInfo.releaseTime.toDateString()
        // ScrollingMovementMethod lets long release notes scroll inside the TextView.
        updateContent.movementMethod = ScrollingMovementMethod()
        updateContent.text = updateInfo.forceUpdateInfo.whatsNew
        // The tips are shown only when isTapInstalled() returns false.
        if (isTapInstalled()) {
            tipsContainer.gone()
        } else {
            tipsContainer.visible()
        }
    }

    // Keeps the dialog within the screen, leaving a small margin.
    private fun setupWindowAttribute(context: Context, isLandscape: Boolean) {
        // If the root has no layout params yet, sizing is skipped and the layout's own size is
        // used.
        val params = rootContainer.layoutParams ?: return
        val edgeDp = 15f.toPx()
        val maxWidth = getScreenWidth(context) - edgeDp
        val maxHeight = getScreenHeight(context) - edgeDp
        val finalWidth: Int
        val finalHeight: Int
        // Landscape caps the width by the screen height minus the margin. The height becomes
        // maxHeight only when DEFAULT_HEIGHT in pixels exceeds it, and WRAP_CONTENT otherwise. For
        // example, if 128 converts to 384 px and maxHeight is 300, the height is 300.
        if (isLandscape) {
            var width = DEFAULT_WIDTH.toPx()
            if (width > maxHeight) {
                width = maxHeight
            }

            finalWidth = width

            var height = DEFAULT_HEIGHT.toPx()
            height = if (height > maxHeight) {
                maxHeight
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
            finalHeight = height

        } else {
            // Portrait caps the width by the screen width minus the margin and always wraps the
            // height.
            val width = DEFAULT_WIDTH.toPx()
            finalWidth = if (width > maxWidth) {
                maxWidth
            } else {
                width
            }
            finalHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        params.width = finalWidth
        params.height = finalHeight
        rootContainer.layoutParams = params
    }

    override fun onStart() {
        super.onStart()
        // Sizing runs on every start, so it uses the orientation current at that moment; with no
        // resources it is skipped.
        val configuration = context.resources?.configuration ?: return
        val isLandscape: Boolean =
            configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        setupWindowAttribute(context , isLandscape)
    }

    companion object {
        /**
         * These are unconverted sizes that are passed through toPx before use.
         */
        private const val DEFAULT_WIDTH = 320f
        private const val DEFAULT_HEIGHT = 128f
    }

}
