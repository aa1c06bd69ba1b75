package com.taptap.sdk.update

import com.taptap.sdk.update.internal.TapUpdateInternal

/**
 * Entry point of the force-update module.
 */
object TapTapUpdate {

    /**
     * Asks the TapTap server for a forced newer release of this app and, over the top activity,
     * shows the force-update dialog when there is one, or the error dialog when the check fails.
     */
    @JvmStatic
    fun checkForceUpdate() {
        TapUpdateInternal.checkForceUpdate()
    }
}
