// Stand-in for the TapTap SDK initializer api: the service that answers the achievement page address.
package com.taptap.sdk.initializer.api.service

interface InitializerService {
    /** "uri" -> the TapTap client's achievement page; anything else -> the web page on the TapTap server. */
    fun getAchievementUrl(type: String): String
}
