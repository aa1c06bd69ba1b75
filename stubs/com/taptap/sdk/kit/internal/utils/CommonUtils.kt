// Stand-in for the TapTap SDK kit: common helpers (MD5 as lowercase hex).
package com.taptap.sdk.kit.internal.utils

import java.security.MessageDigest

object CommonUtils {
    @JvmStatic
    fun getMD5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
