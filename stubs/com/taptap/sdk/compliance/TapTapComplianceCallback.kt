// Stand-in for the TapTap SDK compliance: receives the compliance (anti-addiction) result codes.
package com.taptap.sdk.compliance

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, *>?)
}
