// Stand-in for the TapTap SDK base: names the SDK module (and version) a network service belongs to.
package com.taptap.sdk.base.network.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Module(val name: String, val version: String)
