/*
 * A toast view that shows one achievement name, sliding it in from above and holding it for a
 * fixed time. showNext fades the view in over 300 ms. startItemAnim then sets the name and slides
 * translationY from the hidden offset to 0 over 200 ms. countDown waits 2000 ms, resets the offset
 * and calls toastCallback.onAnimEnd so the owner can show the next item or dismiss. isShowing
 * marks that whole span, and tapping the content opens the achievements screen.
 */
package com.taptap.sdk.achievement.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil

internal class AchievementToastView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private lateinit var achievementIcon: ImageView
    private lateinit var achievementName: TextView
    private lateinit var achievementTips: TextView
    /**
     * Starting offset in pixels, the negative of 84 converted by toPx, so the view sits above its
     * resting place until slid down.
     */
    private var originTranslationY = (-84f).toPx()

    init {
        inflate(context, R.layout.layout_achievement_toast, this)
        setBackgroundColor(Color.TRANSPARENT)
        achievementName = this.findViewById(R.id.achv_toast_achievement_name)
        achievementTips = this.findViewById(R.id.achv_toast_achievement_tips)
        achievementIcon = this.findViewById(R.id.achv_toast_icon)
        // The tips line is set once here; only the name changes per toast.
        achievementTips.text = TapLocalizeUtil.getLocalizedString(R.string.achievement_tips_text)
        translationY = originTranslationY.toFloat()
        findViewById<View>(R.id.achv_toast_content)?.setOnClickListener {
            TapAchievementInternal.showAchievements()
        }
    }

    var toastCallback: ToastCallback? = null
    var isShowing = false

    private fun countDown() {
        // The interval equals the total, so the timer acts only as a 2000 ms delay before
        // onFinish.
        object : CountDownTimer(DURATION_INTERVAL_IN_QUEUE, DURATION_INTERVAL_IN_QUEUE) {
            override fun onTick(l: Long) {
                logInfo("countDown onTick: current=$l")
            }

            override fun onFinish() {
                logInfo("countDown onFinish")
                // isShowing and the offset are reset before the callback, so onAnimEnd can call
                // showNext at once with the view back at its hidden start.
                isShowing = false
                translationY = originTranslationY.toFloat()
                toastCallback?.onAnimEnd()
            }
        }.start()
    }

    private fun startItemAnim(info: AchievementInfo) {
        achievementName.text = info.name
        // Integer pixels run from the negative offset up to 0, moving the view down into place.
        val inAnimator = ValueAnimator.ofInt(originTranslationY, 0)
            .setDuration(DURATION_CIRCLE_IN)
        inAnimator.addUpdateListener {
            translationY = (it.animatedValue as Int).toFloat()
        }
        inAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                countDown()
            }
        })
        inAnimator.start()
    }

    fun dismiss() {
        // Alpha fades from 1 to 0 through an integer 100 to 0 divided by 100; for example, 50
        // gives 0.5. At the end the view is moved back above.
        val outAnimator = ValueAnimator.ofInt(100, 0)
            .setDuration(DURATION_DISMISS)
        outAnimator.addUpdateListener {
            alpha = (it.animatedValue as Int) / 100f
        }
        outAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                translationY = originTranslationY.toFloat()
            }
        })
        outAnimator.start()
    }

    fun showNext(achievementInfo: AchievementInfo) {
        // This is set before the fade starts, so showToast queues new items instead of restarting
        // this one.
        isShowing = true
        // Alpha rises from 0 to 1, so a view left transparent by dismiss becomes visible again.
        val showAnim = ValueAnimator.ofFloat(0f, 1f)
            .setDuration(DURATION_CIRCLE_OUT)
        showAnim.addUpdateListener {
            alpha = (it.animatedValue as Float)
        }
        showAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                startItemAnim(achievementInfo)
            }
        })
        showAnim.start()
    }

    companion object {
        /**
         * All durations are in milliseconds.
         */
        private const val DURATION_CIRCLE_IN: Long = 200
        private const val DURATION_INTERVAL_IN_QUEUE: Long = 2000
        private const val DURATION_CIRCLE_OUT: Long = 300
        private const val DURATION_DISMISS: Long = 300
    }
}
