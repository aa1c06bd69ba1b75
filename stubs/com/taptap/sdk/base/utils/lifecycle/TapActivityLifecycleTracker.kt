// Stand-in for the TapTap SDK base: tracks the app's top (most recently created/resumed, not destroyed) activity.
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private var top: WeakReference<Activity>? = null
    private var registeredOn: Application? = null

    /** Kotlin callers read TapActivityLifecycleTracker.topActivity or call getTopActivity(). */
    @get:JvmName("topActivityOrNull")
    val topActivity: Activity?
        get() = top?.get()

    @JvmStatic
    fun getTopActivity(): Activity? = topActivity

    @JvmStatic
    fun register(application: Application) {
        if (registeredOn === application) return
        registeredOn?.unregisterActivityLifecycleCallbacks(this)
        registeredOn = application
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        top = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        top = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (top?.get() === activity) top = null
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
