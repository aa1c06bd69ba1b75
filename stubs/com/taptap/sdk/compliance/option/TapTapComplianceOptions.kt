// Stand-in for the TapTap SDK compliance: the module's options given to TapTapSdk.init.
package com.taptap.sdk.compliance.option

import com.taptap.sdk.core.TapTapSdkBaseOptions

class TapTapComplianceOptions(val showSwitchAccount: Boolean, val useAgeRange: Boolean) : TapTapSdkBaseOptions
