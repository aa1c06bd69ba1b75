// Stand-in for the TapTap SDK initializer api: the region the SDK was initialized for.
package com.taptap.sdk.initializer.api.model

enum class RegionType { CN, GLOBAL }
