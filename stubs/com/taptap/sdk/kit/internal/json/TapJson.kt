// Stand-in for the TapTap SDK kit: the shared kotlinx-serialization Json of the SDK.
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    @JvmStatic
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
}
