// Stand-in for the TapTap SDK initializer api: the options each module's InitializeTask receives.
package com.taptap.sdk.initializer.api.option

import com.taptap.sdk.initializer.api.model.RegionType

class TapTapSdkOptions(
    val region: RegionType,
    val clientId: String,
    val clientToken: String,
    val enableToast: Boolean
)
