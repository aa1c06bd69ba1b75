/*
 * Exposes TapTap login, compliance, achievement, cloud-save and update calls as static methods
 * that a caller polls instead of waiting on. Each start method resets its group's volatile state
 * fields and fires an asynchronous SDK call. The SDK callback later stores a result or error and a
 * state code, in most cases writing the data before the code, so a poller that sees a final code
 * also sees its data. init configures the SDK and installs the achievement callback, while
 * compliance results need registerComplianceCallback. Cloud-save requests chain follow-up requests
 * from inside their callbacks and move saves as in-memory zips of a directory.
 */
package org.seldalix.taptap;

import android.app.Activity;
import android.util.Log;

import com.taptap.sdk.achievement.TapAchievementCallback;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.TapTapAchievementResult;
import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.update.TapTapUpdate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.seldalix.android.PrivacyPolicyActivity;

/**
 * TapTap SDK 桥接层
 */
public class TapTapBridge {

    private static final String TAG = "TapTapBridge";

    // 登录状态码
    public static final int STATE_IDLE = 0;
    public static final int STATE_IN_PROGRESS = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_CANCELLED = 3;
    public static final int STATE_FAILED = 4;

    /**
     * Written by login, its callback, logout and resetLoginState; SUCCESS, CANCELLED or FAILED
     * from the callback ends an attempt.
     */
    private static volatile int loginState = STATE_IDLE;
    /**
     * Holds the accountToJson text after a successful login, otherwise an empty string.
     */
    private static volatile String loginResult = "";
    /**
     * Comes from getMessage, so it can be null even though it starts as an empty string.
     */
    private static volatile String loginError = "";

    // 成就状态码
    public static final int ACH_IDLE = 0;
    public static final int ACH_FAILED = -1;
    public static final int ACH_UNLOCK_SUCCESS = 70001;
    public static final int ACH_INCREMENT_SUCCESS = 70002;

    /**
     * Holds ACH_IDLE, ACH_FAILED or the raw code the SDK passed on success, so values other than
     * the two named success codes can appear.
     */
    private static volatile int achievementState = ACH_IDLE;
    private static volatile String achievementResult = "";
    private static volatile String achievementErrorId = "";
    private static volatile int achievementErrorCode = 0;
    private static volatile String achievementErrorMsg = "";

    // 合规状态码
    public static final int COMPLIANCE_IDLE = 0;
    public static final int COMPLIANCE_LOGIN_SUCCESS = 500;
    public static final int COMPLIANCE_SWITCH_ACCOUNT = 1001;
    public static final int COMPLIANCE_EXITED = 1000;
    public static final int COMPLIANCE_DURATION_LIMIT = 1050;
    public static final int COMPLIANCE_PERIOD_RESTRICT = 1030;
    public static final int COMPLIANCE_AGE_LIMIT = 1100;
    public static final int COMPLIANCE_REAL_NAME_STOP = 9002;
    public static final int COMPLIANCE_INVALID_CLIENT = 1200;
    /**
     * Holds whatever code the compliance callback received, not only the named constants; startup,
     * reset and exit put it back to COMPLIANCE_IDLE.
     */
    private static volatile int complianceState = COMPLIANCE_IDLE;
    /**
     * The callback's extra map rendered with toString rather than as JSON, or an empty string when
     * the map was null.
     */
    private static volatile String complianceExtra = "";

    // 云存档状态码
    public static final int CLOUD_SAVE_IDLE = 0;
    public static final int CLOUD_SAVE_WORKING = 1;
    public static final int CLOUD_SAVE_LIST_DONE = 2;
    public static final int CLOUD_SAVE_UPLOAD_DONE = 3;
    public static final int CLOUD_SAVE_DOWNLOAD_DONE = 4;
    public static final int CLOUD_SAVE_DELETE_DONE = 5;
    public static final int CLOUD_SAVE_META_DONE = 6;
    public static final int CLOUD_SAVE_FAILED = -1;
    /**
     * Written from the cloud-save service's callbacks, which run on its worker thread; the error
     * is written before the state flips to FAILED.
     */
    private static volatile int cloudSaveState = CLOUD_SAVE_IDLE;
    /**
     * Set only by queryCloudSaves; upload, download, delete and meta operations leave it
     * unchanged.
     */
    private static volatile String cloudSaveResult = "";
    /**
     * May be null when it comes from a getMessage call.
     */
    private static volatile String cloudSaveError = "";

    // 自动同步状态码
    public static final int AUTO_SYNC_IDLE = 0;
    public static final int AUTO_SYNC_WORKING = 1;
    public static final int AUTO_SYNC_DONE = 2;
    public static final int AUTO_SYNC_SKIPPED = 3;
    public static final int AUTO_SYNC_FAILED = -1;
    /**
     * Kept apart from cloudSaveState: a CloudSaveStep built with autoSync true reports its
     * failures here instead.
     */
    private static volatile int autoSyncState = AUTO_SYNC_IDLE;
    private static volatile String autoSyncError = "";

    /**
     * 初始化 TapTap SDK（含合规 + 成就）
     * @param activity Activity 上下文
     * @param clientId TapTap 开发者中心分配的 Client ID
     * @param clientToken TapTap 开发者中心分配的 Client Token
     * @param region TapTap SDK region 字符串，如 "CN"/"GLOBAL"
     * @param enableLog 是否启用 SDK 日志
     * @param screenOrientation TapTap SDK 屏幕方向
     * @param showSwitchAccount 是否显示切换账号按钮
     * @param useAgeRange 是否启用年龄分段功能
     */
    public static void init(Activity activity, String clientId, String clientToken,
                            String region, boolean enableLog, int screenOrientation,
                            boolean showSwitchAccount, boolean useAgeRange) {
        // "GLOBAL" 对应 1，其余为 0
        int tapRegion = 0;
        // Any value other than exactly "GLOBAL", including null or "global", maps to 0; calling
        // equals on the literal avoids a null dereference.
        if ("GLOBAL".equals(region)) {
            tapRegion = 1;
        }

        TapTapSdkOptions options = new TapTapSdkOptions(clientId, clientToken, tapRegion);
        options.setScreenOrientation(screenOrientation);
        options.setEnableLog(enableLog);

        // 合规配置
        TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(showSwitchAccount, useAgeRange);

        // 成就配置：启用
        TapTapAchievementOptions achievementOptions = new TapTapAchievementOptions(true);

        // Compliance and achievement options go into the same init call as the core options, and
        // the application context is passed instead of the activity.
        TapTapSdk.init(activity.getApplicationContext(), options, complianceOptions, achievementOptions);
        // The client ID is logged but the client token is not.
        Log.i(TAG, "TapTap SDK initialized with compliance + achievement. region=" + region + " clientId=" + clientId
                + " showSwitchAccount=" + showSwitchAccount + " useAgeRange=" + useAgeRange);

        // 注册成就回调
        registerAchievementCallback();
    }

    /**
     * 将 TapTapAccount 序列化为 JSON 字符串
     */
    private static String accountToJson(TapTapAccount account) throws JSONException {
        // Null account fields are left out instead of being written as JSON null, so a reader must
        // treat a missing key as absent.
        JSONObject json = new JSONObject();
        if (account.getOpenId() != null) {
            json.put("openId", account.getOpenId());
        }
        if (account.getUnionId() != null) {
            json.put("unionId", account.getUnionId());
        }
        AccessToken accessToken = account.getAccessToken();
        // The four token keys appear only when an access token exists; org.json also drops any key
        // whose value is null.
        if (accessToken != null) {
            json.put("accessToken", accessToken.getKid());
            json.put("tokenType", accessToken.getTokenType());
            json.put("macKey", accessToken.getMacKey());
            json.put("macAlgorithm", accessToken.getMacAlgorithm());
        }
        if (account.getName() != null) {
            json.put("name", account.getName());
        }
        if (account.getAvatar() != null) {
            json.put("avatar", account.getAvatar());
        }
        return json.toString();
    }

    // ========== 登录 API ==========

    /**
     * 发起 TapTap 登录
     * 完成时更新静态状态变量
     * @param activity Activity 上下文
     * @param scopes 逗号分隔的权限范围，传 null 或空字符串使用默认值
     */
    public static void login(Activity activity, String scopes) throws JSONException {
        // State and both strings are cleared before the SDK call, so while this attempt runs a
        // poller never sees the previous attempt's outcome.
        loginState = STATE_IN_PROGRESS;
        loginResult = "";
        loginError = "";

        // 将逗号分隔的 scopes 解析为数组并 trim；为空时使用默认值 {"public_profile"}
        String[] scopeArray;
        // Example: " a, b," splits into [" a", " b"], because split drops the trailing empty
        // piece, and trims to ["a", "b"]. An inner empty piece, as in "a,,b", stays as "". A blank
        // string such as " " gives [""].
        if (scopes != null && !scopes.isEmpty()) {
            scopeArray = scopes.split(",");
            for (int i = 0; i < scopeArray.length; i++) {
                scopeArray[i] = scopeArray[i].trim();
            }
        } else {
            scopeArray = new String[]{"public_profile"};
        }

        // login returns right after this call; the outcome only arrives later through the
        // callback.
        TapTapLogin.loginWithScopes(activity, scopeArray, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount account) {
                try {
                    // The JSON is stored before the state flips to SUCCESS, so a poller reading
                    // SUCCESS finds it already set; a serialization error turns the success into
                    // FAILED.
                    loginResult = accountToJson(account);
                    loginState = STATE_SUCCESS;
                    Log.i(TAG, "TapTap login success: openId=" + account.getOpenId());
                } catch (Exception e) {
                    loginError = e.getMessage();
                    loginState = STATE_FAILED;
                    Log.e(TAG, "Failed to serialize login result", e);
                }
            }

            @Override
            public void onCancel() {
                // Only the state is written; result and error keep the empty values set when login
                // began.
                loginState = STATE_CANCELLED;
                Log.i(TAG, "TapTap login cancelled by user");
            }

            @Override
            public void onFail(TapTapException exception) {
                // The error is written before the state, matching the order used on success.
                loginError = exception.getMessage();
                loginState = STATE_FAILED;
                Log.e(TAG, "TapTap login failed: " + exception.getMessage());
            }
        });
    }

    /**
     * 获取当前已登录账号信息
     */
    public static String getCurrentAccount() {
        // Reads the SDK's current account directly, without using the polled login state. It
        // returns an empty string both when no one is logged in and when serialization throws.
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (account != null) {
            try {
                return accountToJson(account);
            } catch (Exception e) {
                Log.e(TAG, "Failed to get current account", e);
            }
        }
        return "";
    }

    /**
     * 退出登录
     */
    public static void logout() {
        // The local fields are cleared after the SDK logout, so a later poll reports STATE_IDLE.
        TapTapLogin.logout();
        loginState = STATE_IDLE;
        loginResult = "";
        loginError = "";
        Log.i(TAG, "TapTap logged out");
    }

    public static int getLoginState() {
        return loginState;
    }

    public static String getLoginResult() {
        return loginResult;
    }

    public static String getLoginError() {
        return loginError;
    }

    /**
     * Clears the polled outcome only; unlike logout, it leaves the SDK session alone.
     */
    public static void resetLoginState() {
        loginState = STATE_IDLE;
        loginResult = "";
        loginError = "";
    }

    // ========== 合规 API ==========

    /**
     * 启动合规服务（防沉迷）
     * @param activity 当前 Activity 上下文
     * @param userIdentifier 业务自定义唯一标识
     */
    public static void startupCompliance(Activity activity, String userIdentifier) {
        // Clears the previous outcome first. New codes arrive only through the callback installed
        // by registerComplianceCallback.
        complianceState = COMPLIANCE_IDLE;
        complianceExtra = "";
        TapTapCompliance.startup(activity, userIdentifier);
        Log.i(TAG, "Compliance startup called with userIdentifier=" + userIdentifier);
    }

    /**
     * 获取合规状态码
     */
    public static int getComplianceState() {
        return complianceState;
    }

    /**
     * 获取合规状态附加信息
     */
    public static String getComplianceExtra() {
        return complianceExtra;
    }

    /**
     * 重置合规状态
     */
    public static void resetComplianceState() {
        complianceState = COMPLIANCE_IDLE;
        complianceExtra = "";
    }

    /**
     * 主动退出合规
     */
    public static void exitCompliance() {
        // Local state returns to idle right after the exit call; a compliance callback that runs
        // afterwards overwrites it.
        TapTapCompliance.exit();
        complianceState = COMPLIANCE_IDLE;
        complianceExtra = "";
        Log.i(TAG, "Compliance exited");
    }

    // ========== 成就 API ==========

    /**
     * 注册成就回调（由 init 调用）
     */
    private static void registerAchievementCallback() {
        // A single callback object serves every unlock and increment, so the shared fields
        // describe whichever request reported last.
        TapTapAchievement.registerCallback(new TapAchievementCallback() {
            @Override
            public void onAchievementSuccess(int code, TapTapAchievementResult result) {
                // The SDK's own code is stored, for example ACH_UNLOCK_SUCCESS or
                // ACH_INCREMENT_SUCCESS, not a fixed success value. It is written after the result,
                // so a poller that sees it reads the finished JSON.
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("achievementId", result.getAchievementId());
                        json.put("achievementName", result.getAchievementName());
                        json.put("achievementType", result.getAchievementType());
                        json.put("currentSteps", result.getCurrentSteps());
                        achievementResult = json.toString();
                    } catch (Exception e) {
                        // If serialization throws, the result becomes empty, but the success code
                        // is still stored below.
                        achievementResult = "";
                        Log.e(TAG, "Failed to serialize achievement result", e);
                    }
                } else {
                    achievementResult = "";
                }
                achievementState = code;
                Log.i(TAG, "Achievement success: code=" + code + " result=" + achievementResult);
            }

            @Override
            public void onAchievementFailure(String achievementId, int code, String msg) {
                // Failure leaves achievementResult as it was; null id or message becomes "" so
                // getters never return null. The error is written before the state flips to FAILED.
                achievementErrorId = achievementId != null ? achievementId : "";
                achievementErrorCode = code;
                achievementErrorMsg = msg != null ? msg : "";
                achievementState = ACH_FAILED;
                Log.e(TAG, "Achievement failure: id=" + achievementId + " code=" + code + " msg=" + msg);
            }
        });
        Log.i(TAG, "Achievement callback registered");
    }

    /**
     * 点亮指定成就
     * @param achievementId 开发者中心分配的成就 ID
     */
    public static void unlockAchievement(String achievementId) {
        // Clears state and result but not the three error fields, so those can still describe an
        // older failure until a new one arrives.
        achievementState = ACH_IDLE;
        achievementResult = "";
        // The outcome is reported only through the callback that init registered.
        TapTapAchievement.unlock(achievementId);
        Log.i(TAG, "Achievement unlock requested: " + achievementId);
    }

    /**
     * 增量更新步进式成就
     * @param achievementId 开发者中心分配的成就 ID
     * @param steps 本次增量步数
     */
    public static void incrementAchievement(String achievementId, int steps) {
        // Same reset as unlockAchievement; steps is passed to the SDK unchecked.
        achievementState = ACH_IDLE;
        achievementResult = "";
        TapTapAchievement.increment(achievementId, steps);
        Log.i(TAG, "Achievement increment requested: " + achievementId + " steps=" + steps);
    }

    /**
     * 展示成就中心
     */
    public static void showAchievements() {
        TapTapAchievement.showAchievements();
        Log.i(TAG, "Achievement showcase opened");
    }

    /**
     * 设置是否启用成就解锁 Toast 弹窗
     * @param enable true 显示 Toast，false 不显示
     */
    public static void setAchievementToastEnabled(boolean enable) {
        TapTapAchievement.setToastEnable(enable);
        Log.i(TAG, "Achievement toast enabled=" + enable);
    }

    /**
     * 获取上次成就回调的状态码
     * @return 0=空闲, -1=失败, 70001=解锁成功, 70002=增量成功
     */
    public static int getAchievementState() {
        return achievementState;
    }

    /**
     * 获取上次成就回调的结果数据（JSON 字符串）
     */
    public static String getAchievementResult() {
        return achievementResult;
    }

    /**
     * 获取上次成就回调失败时的 achievementId
     */
    public static String getAchievementErrorId() {
        return achievementErrorId;
    }

    /**
     * 获取上次成就回调失败时的错误码
     */
    public static int getAchievementErrorCode() {
        return achievementErrorCode;
    }

    /**
     * 获取上次成就回调失败时的错误信息
     */
    public static String getAchievementErrorMsg() {
        return achievementErrorMsg;
    }

    /**
     * 重置成就状态
     */
    public static void resetAchievementState() {
        // Unlike unlock and increment, this also clears the error id, code and message.
        achievementState = ACH_IDLE;
        achievementResult = "";
        achievementErrorId = "";
        achievementErrorCode = 0;
        achievementErrorMsg = "";
    }

    /**
     * Apart from the resets in startup, reset and exit, this callback is the only code that
     * changes complianceState. init does not call this method, so compliance codes are only seen
     * after it has been called.
     */
    public static void registerComplianceCallback() {
        // 在合规回调中记录状态
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, ?> extra) {
                complianceState = code;
                // Produces the map's toString text, not JSON.
                complianceExtra = extra != null ? extra.toString() : "";
                Log.i(TAG, "Compliance state changed: code=" + code + " extra=" + complianceExtra);
            }
        });
        Log.i(TAG, "Compliance callback registered");
    }

    /**
     * 检查新版本
     */
    public static void checkForceUpdate() {
        // Nothing here records the outcome, so there is no update state to poll.
        TapTapUpdate.checkForceUpdate();
        Log.i(TAG, "TapTap checkForceUpdate called");
    }

    // ========== 云存档 API ==========

    /**
     * A request callback of the cloud-save service. Failure writes the error, then the failed state,
     * of the cloud-save page or, for the auto-sync download, of auto-sync.
     */
    private abstract static class CloudSaveStep<T> implements TapTapCallback<T> {
        /**
         * Selects which pair of fields fail() writes: the auto-sync fields when true, the
         * cloud-save fields otherwise.
         */
        private final boolean autoSync;

        CloudSaveStep(boolean autoSync) {
            this.autoSync = autoSync;
        }

        /**
         * This is the success hook, and it must set its own final state because onSuccess sets
         * none. Any exception it throws, such as a JSONException or an IOException from unpacking,
         * becomes a failure.
         */
        abstract void run(T result) throws Exception;

        @Override
        public void onSuccess(T result) {
            try {
                run(result);
            } catch (Exception e) {
                // toString includes the exception class name, for example "java.io.IOException:
                // ...", whereas onFail stores only the message.
                fail(e.toString());
            }
        }

        @Override
        public void onFail(TapTapException exception) {
            // getMessage may return null, so the stored error can be null.
            fail(exception.getMessage());
        }

        private void fail(String error) {
            if (autoSync) {
                autoSyncError = error;
                autoSyncState = AUTO_SYNC_FAILED;
            } else {
                cloudSaveError = error;
                cloudSaveState = CLOUD_SAVE_FAILED;
            }
            Log.e(TAG, "Cloud save request failed: autoSync=" + autoSync + " error=" + error);
        }
    }

    /**
     * 注册云存档回调。每个请求都带着自己的回调（CloudSaveStep），SDK 侧没有需要注册的内容。
     */
    public static void registerCloudSaveCallback() {
        Log.i(TAG, "Cloud save results arrive through each request's callback");
    }

    /**
     * Leaves the auto-sync fields untouched.
     */
    public static void resetCloudSaveState() {
        cloudSaveState = CLOUD_SAVE_IDLE;
        cloudSaveResult = "";
        cloudSaveError = "";
    }

    /**
     * 查询当前账号的云存档列表，结果为 JSON 数组：{uuid, name, summary, extra, fileId, modifiedAt}
     */
    public static void queryCloudSaves() {
        // The result is replaced only when the list arrives, so a failure leaves the previous list
        // JSON in cloudSaveResult.
        cloudSaveState = CLOUD_SAVE_WORKING;
        TapTapCloudSave.getArchiveList(new CloudSaveStep<List<ArchiveData>>(false) {
            @Override
            void run(List<ArchiveData> archives) throws JSONException {
                JSONArray json = new JSONArray();
                // Example: two archives produce a two-element array; a getter that returns null
                // drops that key from its object.
                for (ArchiveData archive : archives) {
                    json.put(new JSONObject()
                            .put("uuid", archive.getUuid())
                            .put("name", archive.getName())
                            .put("summary", archive.getSummary())
                            .put("extra", archive.getExtra())
                            .put("fileId", archive.getFileId())
                            .put("modifiedAt", archive.getModifiedAt()));
                }
                // The result is written before LIST_DONE, so a poller that sees LIST_DONE reads
                // the finished array.
                cloudSaveResult = json.toString();
                cloudSaveState = CLOUD_SAVE_LIST_DONE;
            }
        });
        Log.i(TAG, "Cloud save list requested");
    }

    /**
     * 把存档目录的文件打包上传。oldUuid 为空时新建存档，否则替换该存档的数据并保留它的 extra。
     */
    public static void uploadSaveDir(String saveDir, String name, String summary,
                                     String oldUuid, String oldExtra) {
        // The directory is zipped in memory on the calling thread before any request, so the whole
        // save folder is held in one byte array.
        cloudSaveState = CLOUD_SAVE_WORKING;
        byte[] data;
        try {
            data = zipSaveDir(new File(saveDir));
        } catch (IOException e) {
            // A packing failure is reported through the cloud-save fields directly because no
            // CloudSaveStep exists yet; no request is sent.
            cloudSaveError = e.getMessage();
            cloudSaveState = CLOUD_SAVE_FAILED;
            Log.e(TAG, "Failed to pack save dir " + saveDir, e);
            return;
        }
        // One callback serves both create and update; it only sets UPLOAD_DONE and ignores the
        // returned archive.
        CloudSaveStep<ArchiveData> uploaded = new CloudSaveStep<ArchiveData>(false) {
            @Override
            void run(ArchiveData archive) {
                cloudSaveState = CLOUD_SAVE_UPLOAD_DONE;
            }
        };
        // A null or empty oldUuid creates an archive with an empty extra. Otherwise the archive is
        // updated and oldExtra is sent back, keeping any auto-sync mark.
        if (oldUuid == null || oldUuid.isEmpty()) {
            TapTapCloudSave.createArchive(new ArchiveMetadata(name, summary, ""), data, uploaded);
        } else {
            TapTapCloudSave.updateArchive(oldUuid, new ArchiveMetadata(name, summary, oldExtra), data, uploaded);
        }
        Log.i(TAG, "Cloud save upload requested: dir=" + saveDir + " oldUuid=" + oldUuid);
    }

    /**
     * 下载云存档，用其中的文件替换本地存档目录
     */
    public static void downloadSave(final String saveDir, String uuid, String fileId) {
        cloudSaveState = CLOUD_SAVE_WORKING;
        TapTapCloudSave.getArchiveData(uuid, fileId, new CloudSaveStep<byte[]>(false) {
            @Override
            void run(byte[] data) throws IOException {
                // The local folder is emptied first. If unpacking throws, CloudSaveStep reports
                // FAILED and the folder keeps whatever was written up to that point.
                replaceSaves(new File(saveDir), data);
                cloudSaveState = CLOUD_SAVE_DOWNLOAD_DONE;
            }
        });
        Log.i(TAG, "Cloud save download requested: uuid=" + uuid + " dir=" + saveDir);
    }

    /**
     * 修改存档名称和备注，extra 不变
     */
    public static void updateCloudSaveMeta(String uuid, String name, String summary) {
        cloudSaveState = CLOUD_SAVE_WORKING;
        // Only name and summary are supplied; the extra and the data are passed as null.
        TapTapCloudSave.updateArchive(uuid, new ArchiveMetadata(name, summary, null), null,
                new CloudSaveStep<ArchiveData>(false) {
                    @Override
                    void run(ArchiveData archive) {
                        cloudSaveState = CLOUD_SAVE_META_DONE;
                    }
                });
        Log.i(TAG, "Cloud save meta update requested: uuid=" + uuid);
    }

    public static void deleteCloudSave(String uuid) {
        cloudSaveState = CLOUD_SAVE_WORKING;
        TapTapCloudSave.deleteArchive(uuid, new CloudSaveStep<ArchiveData>(false) {
            @Override
            void run(ArchiveData archive) {
                cloudSaveState = CLOUD_SAVE_DELETE_DONE;
            }
        });
        Log.i(TAG, "Cloud save delete requested: uuid=" + uuid);
    }

    /**
     * 设置自动同步存档：extra 为 {"as": 时间} 的存档在进入游戏前自动下载。
     * 打开时只给该存档加标记并清除其他存档的标记；关闭时清除该存档的标记。
     */
    public static void setArchiveAutoSync(final String uuid, final boolean enable) {
        // The list is fetched first to find other marked archives; the writes happen in setExtras
        // once the list arrives.
        cloudSaveState = CLOUD_SAVE_WORKING;
        TapTapCloudSave.getArchiveList(new CloudSaveStep<List<ArchiveData>>(false) {
            @Override
            void run(List<ArchiveData> archives) {
                List<String[]> extras = new ArrayList<>();
                // The target always comes first in the queue. Enabling writes {"as":<current time
                // in ms>}, and disabling writes "".
                extras.add(new String[]{uuid, enable ? "{\"as\":" + System.currentTimeMillis() + "}" : ""});
                for (ArchiveData archive : archives) {
                    // Only when enabling, every other archive whose extra passes isAutoSyncExtra
                    // is queued for an empty extra. Example: enabling A while B is marked queues A
                    // then B, which means two updates in sequence.
                    if (enable && !archive.getUuid().equals(uuid)
                            && PrivacyPolicyActivity.isAutoSyncExtra(archive.getExtra())) {
                        extras.add(new String[]{archive.getUuid(), ""});
                    }
                }
                setExtras(extras, 0);
            }
        });
        Log.i(TAG, "Cloud save auto-sync requested: uuid=" + uuid + " enable=" + enable);
    }

    /** Writes the extras one request after another; the state flips once the last is stored. */
    private static void setExtras(final List<String[]> extras, final int index) {
        // The chain ends when index reaches the size. With two entries the calls run with 0, 1 and
        // 2, and only the call with 2 sets META_DONE.
        if (index == extras.size()) {
            cloudSaveState = CLOUD_SAVE_META_DONE;
            return;
        }
        String[] extra = extras.get(index);
        // Null name, summary and data mean only the extra is supplied. The next update starts only
        // from this one's success callback, so a failure stops the chain and leaves the earlier
        // extras already written.
        TapTapCloudSave.updateArchive(extra[0], new ArchiveMetadata(null, null, extra[1]), null,
                new CloudSaveStep<ArchiveData>(false) {
                    @Override
                    void run(ArchiveData archive) {
                        setExtras(extras, index + 1);
                    }
                });
    }

    public static int getCloudSaveState() {
        return cloudSaveState;
    }

    public static String getCloudSaveResult() {
        return cloudSaveResult;
    }

    public static String getCloudSaveError() {
        return cloudSaveError;
    }

    // ========== 自动同步 API ==========

    public static void resetAutoSyncState() {
        autoSyncState = AUTO_SYNC_IDLE;
        autoSyncError = "";
    }

    /**
     * 进入游戏前下载带自动同步标记的存档到 PrivacyPolicyActivity 的存档目录；没有标记的存档时为跳过
     */
    public static void triggerAutoSyncDownload(Activity activity) {
        autoSyncState = AUTO_SYNC_WORKING;
        // The activity must be a PrivacyPolicyActivity; any other type throws ClassCastException
        // here, after the state is already WORKING.
        final String saveDir = ((PrivacyPolicyActivity) activity).getSaveDirPath();
        // Passing true routes failures to the auto-sync fields, so cloudSaveState is not touched.
        TapTapCloudSave.getArchiveList(new CloudSaveStep<List<ArchiveData>>(true) {
            @Override
            void run(List<ArchiveData> archives) {
                for (ArchiveData archive : archives) {
                    // Only the first marked archive in list order is downloaded; the return ends
                    // the scan before SKIPPED is written.
                    if (PrivacyPolicyActivity.isAutoSyncExtra(archive.getExtra())) {
                        TapTapCloudSave.getArchiveData(archive.getUuid(), archive.getFileId(),
                                new CloudSaveStep<byte[]>(true) {
                                    @Override
                                    void run(byte[] data) throws IOException {
                                        replaceSaves(new File(saveDir), data);
                                        // DONE is set only after the folder is replaced; the list
                                        // callback has already returned by then, so the state
                                        // stays WORKING in between.
                                        autoSyncState = AUTO_SYNC_DONE;
                                    }
                                });
                        return;
                    }
                }
                // Reached when no archive carries the mark, including when the list is empty.
                autoSyncState = AUTO_SYNC_SKIPPED;
            }
        });
        Log.i(TAG, "Auto-sync download requested: dir=" + saveDir);
    }

    public static int getAutoSyncState() {
        return autoSyncState;
    }

    public static String getAutoSyncError() {
        return autoSyncError;
    }

    // ========== 存档目录打包 ==========

    private static byte[] zipSaveDir(File dir) throws IOException {
        // A missing path or a non-directory throws here, and uploadSaveDir turns that into the
        // FAILED state.
        if (!dir.isDirectory()) {
            throw new IOException("本地存档目录不存在: " + dir);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream writes the central directory, so the bytes are read only after
        // the try block ends.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The empty prefix keeps entry names relative to dir; for example, dir/a/b.sav becomes
            // the entry a/b.sav.
            addFiles(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addFiles(ZipOutputStream zip, File dir, String prefix) throws IOException {
        // Subfolders become name prefixes, not entries of their own, so an empty subfolder is not
        // stored; listFiles gives no guaranteed order.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                addFiles(zip, file, prefix + file.getName() + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, zip);
            }
            zip.closeEntry();
        }
    }

    /** The save folder's old contents are deleted, then the archive's files are written. */
    private static void replaceSaves(File dir, byte[] data) throws IOException {
        deleteTree(dir);
        // The root is recreated even when the archive has no entries, which leaves an empty
        // folder.
        dir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                // Parent folders are created for each entry because addFiles stores no directory
                // entries.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // ZipInputStream reports end of stream at the entry boundary, so copy writes
                    // only the current entry.
                    copy(zip, out);
                }
            }
        }
    }

    /**
     * Children are removed before their parent because File.delete does not remove a non-empty
     * directory. listFiles returns null for plain files and missing paths, which ends the
     * recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // The return value is ignored, so an entry that cannot be deleted stays in place silently.
        file.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Uses an 8192-byte buffer and leaves both streams open; the callers close them.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
