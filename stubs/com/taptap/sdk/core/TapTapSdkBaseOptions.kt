// Stand-in for the TapTap SDK core: the marker type of the per-module options passed to TapTapSdk.init.
package com.taptap.sdk.core

interface TapTapSdkBaseOptions
