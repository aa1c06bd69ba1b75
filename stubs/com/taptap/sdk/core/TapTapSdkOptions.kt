// Stand-in for the TapTap SDK core: the options given to TapTapSdk.init (client id/token, region 0 = CN, 1 = GLOBAL).
package com.taptap.sdk.core

class TapTapSdkOptions(val clientId: String, val clientToken: String, val region: Int) {
    var screenOrientation: Int = 0
    var enableLog: Boolean = false
}
