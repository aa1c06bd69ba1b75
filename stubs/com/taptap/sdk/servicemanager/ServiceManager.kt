// Stand-in for the TapTap SDK service manager: services registered by TapTapSdk.init, looked up by interface.
package com.taptap.sdk.servicemanager

import java.util.concurrent.ConcurrentHashMap

object ServiceManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    @JvmStatic
    fun <T : Any> registerService(service: Class<T>, impl: T) {
        services[service] = impl
    }

    @JvmStatic
    fun <T> getService(service: Class<T>): T? = services[service]?.let { service.cast(it) }
}
