// Stand-in for the TapTap SDK login: the access token of a signed-in account.
package com.taptap.sdk.login

import kotlinx.serialization.Serializable

@Serializable
data class AccessToken(val kid: String, val tokenType: String, val macKey: String, val macAlgorithm: String)
