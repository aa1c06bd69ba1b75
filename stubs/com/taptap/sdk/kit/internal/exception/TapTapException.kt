// Stand-in for the TapTap SDK kit: the SDK's exception type.
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String?) : Exception(message)
