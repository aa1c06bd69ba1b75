/*
 * Shows achievement unlock toasts one at a time in a view added to the top activity's window,
 * queueing any that arrive while one is on screen. showToast creates or reuses the single
 * AchievementToastView, attaches it once, and either starts it or appends to the queue. The view
 * calls onAnimEnd after each toast's hold time, which either plays the next queued entry or hides
 * and detaches the view. The view is held weakly, so once it is collected the next call builds a
 * fresh one.
 */
package com.taptap.sdk.achievement.ui

import android.app.Activity
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager

import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.visible

import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * Achievement unlock toast manager.
 *
 * @see AchievementToastView
 */
internal object AchievementToastManager : ToastCallback {

    /**
     * Weak so this singleton does not keep the activity-bound view alive; it is set to null once
     * the queue drains.
     */
    private var toastView: WeakReference<AchievementToastView>? = null

    /**
     * Entries waiting while a toast is showing. add appends at the tail and pop takes from the
     * head, so toasts play in arrival order.
     */
    private val toastQueue: LinkedList<AchievementInfo> by lazy { LinkedList() }

    fun showToast(info: AchievementInfo?) {
        // When toasts are disabled, info is null or there is no top activity, the call is dropped
        // without queueing.
        if (!TapAchievementInternal.isToastEnable) {
            return
        }
        // check activity state
        if (info == null) return
        val currentActivity = TapActivityLifecycleTracker.getTopActivity() ?: return
        // A new view uses the current top activity as its context and registers this object as its
        // callback.
        val view = toastView?.get() ?: AchievementToastView(currentActivity)
            .apply { toastCallback = this@AchievementToastManager }
            .also { toastView = WeakReference(it) }
        val wm = currentActivity.windowManager
        // params
        val params = WindowManager.LayoutParams()
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.format = PixelFormat.TRANSPARENT
        params.dimAmount = 0f
        params.gravity = Gravity.TOP or Gravity.CENTER
        params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_DIM_BEHIND
        // Only a view with no parent is added, so repeated calls while it is attached do not add
        // it twice.
        if (view.parent == null) {
            wm.addView(view, params)
        }

        // isShowing stays true from showNext until the view's countdown finishes, so calls in that
        // span only enqueue.
        if (!view.isShowing) {
            view.visible()
            view.showNext(info)
        } else {
            toastQueue.add(info)
        }
    }

    override fun onAnimEnd() {
        val queueSize = toastQueue.size
        if (queueSize > 0) {
            // Reuses the same attached view; showNext sets isShowing again.
            toastView?.get()?.showNext(toastQueue.pop())
        } else {
            // With the queue empty, the view is faded, hidden and detached through the window
            // manager of the activity it was added to, unless the platform already removed it with
            // that activity's window. Dropping the reference makes the next showToast build and add
            // a new view.
            toastView?.get()?.let {
                it.dismiss()
                it.gone()
                (it.parent as? ViewGroup)?.removeView(it)
                if (it.isAttachedToWindow) (it.context as Activity).windowManager.removeView(it)
            }
            toastView = null
        }
    }
}
