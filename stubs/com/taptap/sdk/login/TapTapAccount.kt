// Stand-in for the TapTap SDK login: a signed-in TapTap account.
package com.taptap.sdk.login

import com.taptap.sdk.kit.internal.http.TapHttp
import kotlinx.serialization.Serializable

@Serializable
data class TapTapAccount(
    val openId: String,
    val unionId: String,
    val name: String,
    val accessToken: AccessToken?
) {
    /** The avatar on the TapTap server stand-in; null while its address is not set. */
    val avatar: String?
        get() = TapHttp.serverUrl?.let { "$it/avatar/$openId.png" }
}
