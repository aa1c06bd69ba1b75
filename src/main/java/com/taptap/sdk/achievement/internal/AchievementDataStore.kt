/*
 * Keeps pending achievement unlocks and step increments in key-value storage until they are
 * removed. Each kind is one JSON object string under its own key, mapping a sessionId to an
 * encoded AchievementLocalData, in a store named from the current account's openId via getSPName.
 * Saves read the object, add one entry and write it back; removals delete one session entry;
 * getters return the whole object. With no signed-in account, each method does nothing or returns
 * null.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.CommonUtils
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString
import org.json.JSONObject

internal object AchievementDataStore {
    private const val SP_KEY_UNLOCK = "achv_unlock"
    private const val SP_KEY_INCREMENT = "achv_increment"

    private val loginService: LoginService by lazy {
        ServiceManager.getService(LoginService::class.java) as LoginService
    }

    /**
     * Returns null when no account is signed in or nothing is stored yet; stored text that is not
     * valid JSON makes the JSONObject constructor throw.
     */
    fun getLocalIncrementData(): JSONObject? {
        return loginService.getCurrentTapAccount()?.openId?.let {
            KVUtil.getString(SP_KEY_INCREMENT, getSPName(it))?.let { str -> JSONObject(str) }
        }
    }

    fun getLocalUnlockData(): JSONObject? {
        return loginService.getCurrentTapAccount()?.openId?.let {
            KVUtil.getString(SP_KEY_UNLOCK, getSPName(it))?.let { str -> JSONObject(str) }
        }
    }

    @Synchronized
    fun removeIncrementData(sessionId: String) {
        loginService.getCurrentTapAccount()?.openId?.let {
            KVUtil.getString(SP_KEY_INCREMENT, getSPName(it))?.let { str ->
                JSONObject(str).let { j ->
                    j.remove(sessionId)
                    KVUtil.putString(SP_KEY_INCREMENT, j.toString(), getSPName(it))
                }
            }
        }
    }

    @Synchronized
    fun removeUnlockData(sessionId: String) {
        loginService.getCurrentTapAccount()?.openId?.let {
            KVUtil.getString(SP_KEY_UNLOCK, getSPName(it))?.let { str ->
                JSONObject(str).let { j ->
                    j.remove(sessionId)
                    KVUtil.putString(SP_KEY_UNLOCK, j.toString(), getSPName(it))
                }
            }
        }
    }

    @Synchronized
    fun saveIncrementData(achievementId: String, increment: Int, sessionId: String) {
        // A missing stored string starts a fresh empty object, so the first save for an account
        // creates the store entry.
        loginService.getCurrentTapAccount()?.openId?.let {
            val jsonObject =
                KVUtil.getString(SP_KEY_INCREMENT, getSPName(it))?.let { str -> JSONObject(str) }
                    ?: JSONObject()
            val dataModel = AchievementLocalData(
                achievementId = achievementId,
                steps = increment,
                timestamp = System.currentTimeMillis(),
                sessionId = sessionId
            )
            val value = try {
                TapJson.json.encodeToString(dataModel)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            // put replaces any earlier entry with the same sessionId, and a failed encoding stores
            // the placeholder text under that key instead of leaving it out.
            jsonObject.put(sessionId, value ?: "json convert error")
            KVUtil.putString(SP_KEY_INCREMENT, jsonObject.toString(), getSPName(it))
        }
    }

    @Synchronized
    fun saveUnlockData(achievementId: String, sessionId: String) {
        loginService.getCurrentTapAccount()?.openId?.let {
            // Same flow as saveIncrementData, but the stored model carries no steps.
            val jsonObject = KVUtil.getString(SP_KEY_UNLOCK, getSPName(it))?.let { str ->
                JSONObject(str)
            } ?: JSONObject()
            val dataModel = AchievementLocalData(
                achievementId = achievementId,
                sessionId = sessionId,
                timestamp = System.currentTimeMillis()
            )
            val value = try {
                TapJson.json.encodeToString(dataModel)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            jsonObject.put(sessionId, value ?: "json convert error")
            KVUtil.putString(SP_KEY_UNLOCK, jsonObject.toString(), getSPName(it))
        }
    }

}

/**
 * Gives each account its own store name: the MD5 string of the id followed by an underscore; an
 * empty id adds nothing.
 */
internal fun getSPName(userId: String): String = buildString {
    if (userId.isNotEmpty()) {
        append(CommonUtils.getMD5(userId.toByteArray()))
        append("_")
    }
}
