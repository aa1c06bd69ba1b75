// Stand-in for the TapTap SDK startup: one init task as the generated Sdk_tap_*_TaskFactory classes describe it.
// Only name, class and dependsOn are used; the flag and order the factories pass are accepted and ignored.
package com.taptap.sdk.startup.task

@Suppress("UNUSED_PARAMETER")
class Task(
    val name: String,
    val taskClass: Class<out InitializeTask>,
    flag: Boolean,
    order: Int,
    val dependsOn: List<String>
)
