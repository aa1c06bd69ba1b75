// Stand-in for the TapTap SDK login (a plain sign-in service): a small dialog asks for a nickname; OK with a
// name signs in an account derived from it, kept across launches in SharedPreferences.
package com.taptap.sdk.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.EditText
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.CommonUtils
import com.taptap.sdk.login.api.LoginService
import java.util.UUID

object TapTapLogin {
    private const val KEY_ACCOUNT = "account"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("tapsdk_login", Context.MODE_PRIVATE)

    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        val input = EditText(activity)
        input.hint = "昵称"
        input.setSingleLine()
        AlertDialog.Builder(activity)
            .setTitle("TapTap 登录")
            .setMessage("请输入昵称")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val name = input.text.toString().trim()
                if (name.isEmpty()) {
                    callback.onFail(TapTapException("昵称不能为空"))
                } else {
                    val account = TapTapAccount(
                        openId = CommonUtils.getMD5("open:$name".toByteArray()),
                        unionId = CommonUtils.getMD5("union:$name".toByteArray()),
                        name = name,
                        accessToken = AccessToken(UUID.randomUUID().toString(), "mac",
                            UUID.randomUUID().toString().replace("-", ""), "hmac-sha-1")
                    )
                    prefs(activity.applicationContext).edit()
                        .putString(KEY_ACCOUNT, TapJson.json.encodeToString(TapTapAccount.serializer(), account))
                        .apply()
                    callback.onSuccess(account)
                }
            }
            .setNegativeButton("取消") { _, _ -> callback.onCancel() }
            .setOnCancelListener { callback.onCancel() }
            .show()
    }

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? {
        val json = prefs(TapTapKit.context).getString(KEY_ACCOUNT, null) ?: return null
        return try {
            TapJson.json.decodeFromString(TapTapAccount.serializer(), json)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun logout() {
        prefs(TapTapKit.context).edit().remove(KEY_ACCOUNT).apply()
    }
}

/** The LoginService registered by TapTapSdk.init; it answers what TapTapLogin answers. */
internal object TapLoginService : LoginService {
    override fun getCurrentTapAccount(): TapTapAccount? = TapTapLogin.getCurrentTapAccount()
}
