// Stand-in for the TapTap SDK kit: HTTP failures of SDK requests (server error answers, undecodable answers).
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.serialization.Serializable

/** The body of a server error answer: {"code":..,"msg":..,"error":..}. */
@Serializable
data class ServerErrorInfo(val code: Int, val msg: String, val error: String? = null)

sealed class TapHttpException(message: String?) : TapTapException(message) {
    class ServerError(val error: ServerErrorInfo) : TapHttpException(error.msg)

    class ParseDataError(val httpCode: Int, message: String) : TapHttpException(message)
}
