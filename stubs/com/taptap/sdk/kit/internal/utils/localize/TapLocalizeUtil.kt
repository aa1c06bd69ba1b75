// Stand-in for the TapTap SDK kit: localized strings of the SDK's resources.
package com.taptap.sdk.kit.internal.utils.localize

import com.taptap.sdk.kit.internal.TapTapKit

object TapLocalizeUtil {
    @JvmStatic
    fun getLocalizedString(resId: Int): String = TapTapKit.context.getString(resId)
}
