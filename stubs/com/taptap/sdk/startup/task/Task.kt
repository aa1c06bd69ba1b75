// Stand-in for the TapTap SDK startup: one init task as the generated Sdk_tap_*_TaskFactory classes describe it.
// The factories call the 9-argument shape of a Kotlin default-arguments constructor; only name, class and
// dependsOn are used, the other arguments are accepted and ignored.
package com.taptap.sdk.startup.task

@Suppress("UNUSED_PARAMETER")
class Task(
    val name: String,
    val taskClass: Class<out InitializeTask>,
    flag: Boolean,
    order: Int,
    val dependsOn: List<String>,
    extra1: Any?,
    extra2: Any?,
    defaultsMask: Int,
    marker: Any?
)
