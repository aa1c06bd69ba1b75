// Stand-in for the TapTap SDK login api: the login service other modules look up through ServiceManager.
package com.taptap.sdk.login.api

import com.taptap.sdk.login.TapTapAccount

interface LoginService {
    fun getCurrentTapAccount(): TapTapAccount?
}
