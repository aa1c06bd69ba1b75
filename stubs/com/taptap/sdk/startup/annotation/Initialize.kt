// Stand-in for the TapTap SDK startup: marks an init task with the tasks it depends on.
package com.taptap.sdk.startup.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Initialize(val dependsOn: Array<String> = [])
