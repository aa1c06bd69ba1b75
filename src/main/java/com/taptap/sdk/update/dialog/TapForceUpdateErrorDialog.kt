/*
 * Shows a full-screen error prompt that the user cannot cancel, offering a retry and a cancel
 * button. The constructor sets up the window, inflates the layout and wires both buttons. Each
 * button dismisses the dialog first, and retry then runs the caller's onRetryClick. On every
 * onStart the root container is resized for the current orientation, using the same rules as the
 * force-update dialog.
 */
package com.taptap.sdk.update.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.update.R
import com.taptap.sdk.update.extension.toPx
import com.taptap.sdk.update.utils.getScreenHeight
import com.taptap.sdk.update.utils.getScreenWidth

class TapForceUpdateErrorDialog(
    private val context: Context,
    private val onRetryClick: () -> Unit
) : Dialog(context) {
    /**
     * The views are looked up lazily and are valid only after setContentView in init.
     */
    private val retryText: TextView by lazy {
        findViewById(R.id.update_error_dialog_retry)
    }
    private val cancelText: TextView by lazy {
        findViewById(R.id.update_error_dialog_cancel)
    }

    private val rootContainer: ViewGroup by lazy {
        findViewById(R.id.update_error_dialog_root_container)
    }

    /**
     * requestFeature must come before setContentView, because Android rejects feature requests
     * once content exists.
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
        setContentView(R.layout.tapupdate_dialog_error)
        // Because back and outside touches are disabled, the two buttons are the only way to close
        // the dialog.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initView()
    }

    private fun initView() {
        retryText.setDebounceClickListener {
            // Dismissing before the callback runs means onRetryClick can show a new dialog without
            // this one still on screen.
            dismiss()
            onRetryClick()
        }

        // Cancel only dismisses the dialog and runs no caller code.
        cancelText.setDebounceClickListener {
            dismiss()
        }
    }

    // Keeps the dialog within the screen, leaving a small margin.
    private fun setupWindowAttribute(context: Context, isLandscape: Boolean) {
        // Sizing is skipped when the root has no layout params.
        val params = rootContainer.layoutParams ?: return
        val edgeDp = 15f.toPx()
        val maxWidth = getScreenWidth(context) - edgeDp
        val maxHeight = getScreenHeight(context) - edgeDp
        val finalWidth: Int
        val finalHeight: Int
        // In landscape the width is capped by the screen height minus the margin. The height is
        // capped at maxHeight only when the converted default height exceeds it, and wraps
        // otherwise.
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
            // In portrait the width is capped by the screen width minus the margin, and the height
            // always wraps.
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
        // Without resources the orientation is unknown, so sizing is skipped for this start.
        val configuration = context.resources?.configuration ?: return
        val isLandscape: Boolean =
            configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        setupWindowAttribute(context, isLandscape)
    }

    companion object {
        private const val DEFAULT_WIDTH = 320f
        private const val DEFAULT_HEIGHT = 128f
    }
}
