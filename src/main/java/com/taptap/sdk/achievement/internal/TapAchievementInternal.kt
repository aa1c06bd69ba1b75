/*
 * Records achievement unlocks and step increments, sends them to the server, and reports the
 * outcomes to registered callbacks. A public call runs asynchronously and checks that the SDK is
 * initialized. It then flushes earlier stored records, saves its own request to
 * AchievementDataStore under a key, and sends that request only if a network is connected. While a
 * request is in flight its key is marked in an in-memory list, so the flush pass and a direct call
 * never both send one record. A successful or server-rejected upload deletes the record and clears
 * the mark, and results reach callbacks through notifyAchievementError or
 * notifyAchievementSuccess.
 */
package com.taptap.sdk.achievement.internal

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.TapTapAchievementType
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.achievement.extensions.runAsync
import com.taptap.sdk.achievement.extensions.runOnMain
import com.taptap.sdk.achievement.ui.AchievementToastManager
import com.taptap.sdk.achievement.web.AchievementWebFragment
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.isTapInstalled
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.tapPkgName
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.UUID
import kotlinx.serialization.decodeFromString

internal object TapAchievementInternal {

    /**
     * Read by checkActionValid; while false, every unlock, increment and showAchievements call
     * stops before storing or sending anything.
     */
    var isInitialized = false

    var regionType: RegionType = RegionType.CN

    var clientId: String = ""

    var clientToken: String = ""

    var isToastEnable: Boolean = true

    /**
     * Each notify method iterates an array copy of this list, so a callback that registers or
     * unregisters while being called does not disturb the loop in progress.
     */
    internal val achievementCallbacks: MutableList<TapAchievementCallback> = mutableListOf()

    private val uploadingList: MutableList<String> = mutableListOf()

    /**
     * Resolved from ServiceManager on first access, which in this object happens in
     * showAchievements; the cast throws if no InitializerService is returned.
     */
    private val initializerService: InitializerService by lazy {
        ServiceManager.getService(InitializerService::class.java) as InitializerService
    }

    /**
     * 添加只当前的key到uploadingList
     */
    @Synchronized
    private fun addToUploadingList(key: String): Boolean {
        // Returns true only when this call inserted the key. A key already present yields false,
        // which both internal send methods treat as the record already being sent, and they
        // return. On an exception the key is removed again, so a failed mark cannot block later
        // uploads.
        return try {
            if (!uploadingList.contains(key)) {
                uploadingList.add(key)
                // 验证添加是否成功
                val success = uploadingList.contains(key)
                if (success) {
                    logInfo("Successfully added to uploadingList: key=$key")
                } else {
                    logInfo("Failed to add to uploadingList: key=$key")
                }
                success
            } else {
                logInfo("Key already exists in uploadingList: key=$key")
                false
            }
        } catch (e: Exception) {
            logError("addToUploadingList failed: key=$key, error=${e.message}", e)
            // 如果操作失败，尝试清理状态
            try {
                uploadingList.remove(key)
            } catch (cleanupException: Exception) {
                logError("Cleanup failed: key=$key, error=${cleanupException.message}", cleanupException)
            }
            false
        }
    }

    /**
     * 验证数据一致性
     */
    @Synchronized
    internal fun checkDataConsistency(): Boolean {
        // Returns false only when the list holds a key twice or the check throws;
        // addToUploadingList refuses duplicates, so the first case does not arise through it.
        // tryUploadLocalData ignores the result and calls this only for its logging.
        return try {
            val uploadingSize = uploadingList.size
            val uniqueUploadingSize = uploadingList.toSet().size

            if (uploadingSize != uniqueUploadingSize) {
                logInfo("Data inconsistency detected: currentSize=$uploadingSize, uniqueSize=$uniqueUploadingSize")
                return false
            }

            // 检查本地存储与uploadingList的重复
            val localUnlock = AchievementDataStore.getLocalUnlockData()
            val localIncrement = AchievementDataStore.getLocalIncrementData()
            val localKeys = mutableSetOf<String>()

            localUnlock?.let { unlockData ->
                unlockData.keys()?.forEach { key ->
                    localKeys.add(key)
                }
            }

            localIncrement?.let { incrementData ->
                incrementData.keys()?.forEach { key ->
                    localKeys.add(key)
                }
            }

            // A key found in both places is expected while its request is in flight, because each
            // record stays stored until its callback deletes it, so an overlap is only logged and
            // the check still passes.
            val duplicateKeys = localKeys.intersect(uploadingList.toSet())
            if (duplicateKeys.isNotEmpty()) {
                logInfo("Found keys in both local storage and uploadingList: $duplicateKeys")
            }

            logInfo("Data consistency check passed: uploadingSize=$uploadingSize, localSize=${localKeys.size}")
            true
        } catch (e: Exception) {
            logError("checkDataConsistency failed: error=${e.message}", e)
            false
        }
    }

    /**
     * An empty localKey means no stored record backs this call: no mark is taken and nothing is
     * deleted afterward, so such calls are not deduplicated.
     */
    internal suspend fun unlockAchievementInternal(achievementId: String, localKey: String = "") {
        if (localKey.isNotEmpty() && !addToUploadingList(localKey)) {
            logInfo("Skip uploading, key already in uploadingList: $localKey")
            return
        }

        // This session id only ties together the tracker's start, success and fail events; it is
        // separate from localKey, which names the stored record.
        val sessionId = generateSessionId()
        AchievementTracker.trackStart("unlock", sessionId, achievementId)
        TapAchievementApi.unlockAchievement(
            achievementId,
            object : TapTapCallback<AchievementResponse> {
                override fun onSuccess(result: AchievementResponse) {
                    logInfo("unlockAchievement success, result=$result")
                    AchievementTracker.trackSuccess("unlock", sessionId, achievementId)
                    // Action type 1 makes notifyAchievementSuccess report, and toast, only what
                    // the response marks as newly unlocked.
                    notifyAchievementSuccess(70001, 1, result)
                    // The stored record is deleted before the mark is released. A later
                    // tryUploadLocalData pass therefore sees neither and does not resend.
                    if (localKey.isNotEmpty()) {
                        logInfo("remove unlock data: sessionId=$localKey")
                        AchievementDataStore.removeUnlockData(localKey)
                        removeFromUploadingList(localKey)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    logError("unlockAchievement fail, cause=${exception.message}", exception)
                    // A server error means the request was answered, so the record is dropped
                    // rather than kept for retry. Callbacks get 80010 when the server's error
                    // string is "access_denied" and 80020 for any other string; a null error
                    // string gives 80020 with an empty message.
                    if (exception is TapHttpException.ServerError) {
                        AchievementTracker.trackFail("unlock", sessionId, achievementId, exception.error.code, exception.error.msg)
                        if (localKey.isNotEmpty()) {
                            logInfo("remove unlock data: sessionId=$localKey")
                            AchievementDataStore.removeUnlockData(localKey)
                            removeFromUploadingList(localKey)
                        }
                        val errorCode =
                            if (exception.error.error == "access_denied") 80010 else 80020
                        notifyAchievementError(achievementId, errorCode, exception.error.error ?: "")
                    } else if (exception is TapHttpException.ParseDataError) {
                        AchievementTracker.trackFail("unlock", sessionId, achievementId, exception.httpCode, exception.message)
                    } else {
                        notifyAchievementError(
                            achievementId,
                            80100,
                            "Unknown error: ${exception.message}"
                        )
                    }
                }
            }
        )
    }

    /**
     * Same flow as unlockAchievementInternal for a step increment; localKey names a stored
     * increment record, not an achievement.
     */
    internal suspend fun incrementAchievementInternal(
        achievementId: String,
        steps: Int,
        localKey: String = ""
    ) {
        if (localKey.isNotEmpty() && !addToUploadingList(localKey)) {
            logInfo("Skip uploading, key already in uploadingList: $localKey")
            return
        }

        val sessionId = generateSessionId()
        AchievementTracker.trackStart("increment", sessionId, achievementId)
        TapAchievementApi.incrementSteps(
            achievementId,
            steps,
            object : TapTapCallback<AchievementResponse> {
                override fun onSuccess(result: AchievementResponse) {
                    logInfo("incrementSteps success: result=$result, sessionId=$localKey")
                    AchievementTracker.trackSuccess("increment", sessionId, achievementId)
                    // Type 2 always reports the normal achievement with its current steps and
                    // shows no toast. Example: a response with achievement.newlyUnlocked true and
                    // no newly unlocked platinum gives callbacks a 70002 result, then a 70001
                    // result along with a toast.
                    notifyAchievementSuccess(70002, 2, result)
                    // 普通成就新解锁时，再按解锁结果通知一次
                    if (result.achievement.newlyUnlocked) {
                        notifyAchievementSuccess(70001, 1, result)
                    }
                    if (localKey.isNotEmpty()) {
                        logInfo("remove increment data: sessionId=$localKey")
                        AchievementDataStore.removeIncrementData(localKey)
                        removeFromUploadingList(localKey)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    logError("incrementSteps fail, cause=${exception.message}", exception)
                    // Same outcome mapping as unlock: a server error drops the increment record
                    // and is reported as 80010 or 80020.
                    if (exception is TapHttpException.ServerError) {
                        AchievementTracker.trackFail("increment", sessionId, achievementId, exception.error.code, exception.error.msg)
                        if (localKey.isNotEmpty()) {
                            logInfo("remove increment data: sessionId=$localKey")
                            AchievementDataStore.removeIncrementData(localKey)
                            removeFromUploadingList(localKey)
                        }
                        val errorCode =
                            if (exception.error.error == "access_denied") 80010 else 80020
                        notifyAchievementError(achievementId, errorCode, exception.error.error ?: "")
                    } else if (exception is TapHttpException.ParseDataError) {
                        AchievementTracker.trackFail("increment", sessionId, achievementId, exception.httpCode, exception.message)
                    } else {
                        notifyAchievementError(
                            achievementId,
                            80100,
                            "Unknown error: ${exception.message}"
                        )
                    }
                }
            }
        )
    }

    /**
     * A null id reaches no callback, while a blank id gets 80100 from checkActionValid. The
     * achievement id doubles as the storage key, so an unlock record is keyed by its achievement
     * and that same key goes to unlockAchievementInternal.
     */
    fun unlockAchievement(achievementId: String?) = runAsync {
        logInfo("invoke unlockAchievement")
        if (achievementId != null && checkActionValid(achievementId)) {
            // Earlier stored records are flushed before this one is saved. If the flush and this
            // call reach the same key, addToUploadingList lets only the first of them send it.
            tryUploadLocalData()
            AchievementDataStore.saveUnlockData(achievementId = achievementId, achievementId)
            // Offline, the record just saved stays stored and 80030 is reported; the next unlock
            // or increment call made with a network flushes it through tryUploadLocalData.
            if (isNetworkAvailable()) {
                unlockAchievementInternal(achievementId, achievementId)
            } else {
                logInfo("checkActionValid fail, network not available")
                notifyAchievementError(
                    achievementId,
                    80030,
                    "The network is currently unavailable"
                )
            }
        }
    }

    fun incrementSteps(achievementId: String, steps: Int = 0) = runAsync {
        logInfo("invoke incrementSteps")
        if (checkActionValid(achievementId)) {
            // A fresh random key per call keeps two increments of the same achievement as separate
            // records, so each is stored and sent on its own.
            val sessionId = UUID.randomUUID().toString()
            tryUploadLocalData()
            logInfo("save increment data: key=$sessionId, achievementId=$achievementId, steps=$steps")
            AchievementDataStore.saveIncrementData(
                achievementId,
                steps,
                sessionId
            )
            if (isNetworkAvailable()) {
                incrementAchievementInternal(achievementId, steps, sessionId)
            } else {
                logInfo("checkActionValid fail, network not available")
                notifyAchievementError(
                    achievementId,
                    80030,
                    "The network is currently unavailable"
                )
            }
        }
    }

    /**
     * achievementId defaults to empty for errors not tied to an achievement. Unlike
     * notifyAchievementSuccess, this is not wrapped in runOnMain, so callbacks run on the calling
     * thread.
     */
    fun notifyAchievementError(
        achievementId: String = "",
        errorCode: Int,
        errorMsg: String = ""
    ) {
        achievementCallbacks.toTypedArray().forEach {
            it.onAchievementFailure(achievementId, errorCode, errorMsg)
        }
    }

    /**
     * Equality decides duplicates, so registering the same callback twice leaves one entry and one
     * unregister removes it.
     */
    fun registerAchievementCallback(callback: TapAchievementCallback) {
        if (!achievementCallbacks.contains(callback)) {
            achievementCallbacks.add(callback)
        }
    }

    fun unregisterAchievementCallback(callback: TapAchievementCallback) {
        achievementCallbacks.remove(callback)
    }

    /**
     * Needs only initialization and passes no id to checkActionValid, so a refusal reaches no
     * callback. With TapTap installed it opens the achievement URI in that app; otherwise it shows
     * the web page as a fragment over the top activity, and with no top activity it shows a toast
     * and tracks a fail with code -1.
     */
    fun showAchievements() {
        logInfo("invoke showAchievements")
        if (checkActionValid()) {
            val sessionId = generateSessionId()
            AchievementTracker.trackStart("showAchievements", sessionId)
            if (isTapInstalled()) {
                val achievementUrl = initializerService.getAchievementUrl("uri")
                val intent = Intent()
                intent.data = Uri.parse(achievementUrl)
                intent.setPackage(tapPkgName)
                // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an
                // activity, starts this intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                TapTapKit.getContext().startActivity(intent)
                AchievementTracker.trackSuccess("showAchievements", sessionId)
            } else {
                TapActivityLifecycleTracker.topActivity?.let {
                    AchievementTracker.trackSuccess("showAchievements", sessionId)
                    AchievementWebFragment().show(it.fragmentManager, "achv_page")
                } ?: run {
                    showToast("未安装TapTap客户端")
                    AchievementTracker.trackFail("showAchievements", sessionId, errorCode = -1, errorMsg = "未找到top activity")
                }
            }
        }
    }

    /**
     * actionType: 0 仅回调 code，1 解锁，2 增量
     */
    internal fun notifyAchievementSuccess(
        code: Int,
        actionType: Int = 0,
        response: AchievementResponse? = null
    ) = runOnMain {
        // Type 0 passes only the code to callbacks. Any other type needs a response, and a null
        // one reports nothing.
        when (actionType) {
            0 -> {
                achievementCallbacks.toTypedArray().forEach {
                    it.onAchievementSuccess(code)
                }
            }
            else -> {
                response?.let {
                    val platinumAchievement = it.platinumAchievement
                    val achievement = it.achievement
                    if (actionType == 2) {
                        // 增量上报普通成就
                        achievementCallbacks.toTypedArray().forEach {
                            it.onAchievementSuccess(
                                code,
                                TapTapAchievementResult(
                                    achievement.id,
                                    achievement.name,
                                    TapTapAchievementType.NORMAL,
                                    achievement.currentSteps
                                )
                            )
                        }
                        return@runOnMain
                    } else if (actionType == 1) {
                        // Type 1 stops here unless at least one of the two is newly unlocked.
                        // Example: achievement.newlyUnlocked false and platinum newlyUnlocked true
                        // goes on, skips the normal block and sends one PLATINUM result with a
                        // toast. Type values other than 0, 1 and 2 reach the blocks below without
                        // this check.
                        if (platinumAchievement?.newlyUnlocked != true && !achievement.newlyUnlocked) {
                            return@runOnMain
                        }
                    }

                    // 普通成就完成
                    if (achievement.newlyUnlocked) {
                        AchievementToastManager.showToast(achievement)
                        achievementCallbacks.toTypedArray().forEach {
                            it.onAchievementSuccess(
                                code,
                                TapTapAchievementResult(
                                    achievement.id,
                                    achievement.name,
                                    TapTapAchievementType.NORMAL,
                                    achievement.currentSteps
                                )
                            )
                        }
                    }

                    // 完美成就完成
                    if (platinumAchievement?.newlyUnlocked == true) {
                        platinumAchievement.let { platinum ->
                            AchievementToastManager.showToast(platinum)
                            achievementCallbacks.toTypedArray().forEach {
                                it.onAchievementSuccess(
                                    code,
                                    TapTapAchievementResult(
                                        platinum.id,
                                        platinum.name,
                                        TapTapAchievementType.PLATINUM,
                                        platinum.currentSteps
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends each stored unlock record, then each stored increment record, whose key is not marked
     * as in flight.
     */
    fun tryUploadLocalData() = runAsync {
        // 无网络时不尝试：记录留在本地，由联网后的下一次调用发送
        if (!isNetworkAvailable()) return@runAsync
        // 在开始上传前检查数据一致性
        checkDataConsistency()

        val localUnlockData = AchievementDataStore.getLocalUnlockData()
        localUnlockData?.keys()?.forEach { key ->
            // The store is read again: a call running meanwhile may have sent and deleted this record.
            if (!isInUploadingList(key) && AchievementDataStore.getLocalUnlockData()?.has(key) == true) {
                // An empty or unparsable value yields null, so this pass neither sends nor deletes
                // the record and it stays stored.
                val data: AchievementLocalData? = localUnlockData.getString(key).let {
                    if (it.isNullOrEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<AchievementLocalData>(it)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", null, e)
                            null
                        }
                    }
                }
                data?.let {
                    logInfo("try upload unlock: key=$key, achievementId=${data.achievementId}")
                    // The stored key is passed on, so a success or server error deletes exactly
                    // this record and releases its mark.
                    unlockAchievementInternal(it.achievementId, key)
                }
            }
        }
        val localIncrementData = AchievementDataStore.getLocalIncrementData()
        // Same steps for increments, whose keys are the per-call random keys from incrementSteps.
        localIncrementData?.keys()?.forEach { key ->
            // 为了防止只要当前会话没有完成，一直进行重试。
            if (!isInUploadingList(key) && AchievementDataStore.getLocalIncrementData()?.has(key) == true) {
                val data: AchievementLocalData? = localIncrementData.getString(key).let {
                    if (it.isNullOrEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<AchievementLocalData>(it)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", null, e)
                            null
                        }
                    }
                }
                data?.let {
                    logInfo("try upload increment: key=$key, achievementId=${data.achievementId}, steps=${data.steps}")
                    // Steps come from the stored record, so a retried increment sends the count
                    // saved when incrementSteps was called.
                    incrementAchievementInternal(it.achievementId, it.steps, key)
                }
            }
        }

        // 在上传结束后再次检查数据一致性
        checkDataConsistency()
    }

    /**
     * An action needs the SDK initialized and, when an achievement id is given, a non-blank id.
     * A refused id is reported to the callbacks as 80100.
     */
    internal fun checkActionValid(achievementId: String? = null): Boolean {
        // Initialization is checked first, so an uninitialized SDK given a blank id reports the
        // initialization message. A null id passes the id check. Example: on an initialized SDK,
        // id "  " sends ("  ", 80100, the empty-id message) to callbacks and returns false.
        val error = when {
            !isInitialized -> "TapTap SDK 未初始化"
            achievementId?.isBlank() == true -> "成就 ID 为空"
            else -> return true
        }
        logError("checkActionValid fail: $error")
        achievementId?.let { notifyAchievementError(it, 80100, error) }
        return false
    }

    @Suppress("DEPRECATION")
    internal fun isNetworkAvailable(): Boolean {
        // A missing connectivity service or no active network counts as offline; only a connected
        // active network returns true.
        val cm = TapTapKit.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo?.isConnected == true
    }

    /**
     * 判断当前的key是否还在uploadingList中
     * 为了防止上次的任务没有完成，这次又启动了相同的任务
     */
    @Synchronized private fun isInUploadingList(key: String): Boolean {
        return try {
            uploadingList.contains(key)
        } catch (e: Exception) {
            logError("isInUploadingList failed: key=$key, error=${e.message}", e)
            false
        }
    }

    /**
     * Returns true only if the key was present; removing a key that is already gone just logs and
     * returns false.
     */
    @Synchronized private fun removeFromUploadingList(key: String): Boolean {
        return try {
            val removed = uploadingList.remove(key)
            if (removed) {
                logInfo("Successfully removed from uploadingList: key=$key")
            } else {
                logInfo("Key not found in uploadingList: key=$key")
            }
            removed
        } catch (e: Exception) {
            logError("removeFromUploadingList failed: key=$key, error=${e.message}", e)
            false
        }
    }
}
