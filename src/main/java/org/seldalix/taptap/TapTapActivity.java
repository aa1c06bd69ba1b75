/*
 * Runs the TapTap sign-in flow after privacy consent. It initialises the SDK bridge, then either
 * resumes with a cached account or shows a login card. Login and compliance results are not
 * delivered to this class; they are read by polling static getters on TapTapBridge through
 * reflection via mHandler, every 200 ms for login and every 300 ms for compliance. A passing
 * compliance code builds the ready page in code, with an avatar, a start button, an achievements
 * button and a logout button, while re-login codes log out and rebuild the login card.
 * mLoginPollRunnable and mCompliancePollRunnable always hold the latest post so onDestroy can
 * remove it, and mAvatarImage tracks the view whose avatar request clearAvatar cancels before each
 * page change. Every reflective call sits in a try block, so a failure becomes a log line or a
 * default return value rather than a crash.
 */
package org.seldalix.taptap;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.b_2;
import com.bumptech.glide.j_2;
import com.bumptech.glide.k_2;
import com.bumptech.glide.m_2;

import e2.a_2;

import i2.q_2;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.seldalix.android.Constants;
import org.seldalix.android.PrivacyPolicyActivity;

import p1.l_2;

import w1.g_2;
import w1.h_2;
import w1.i_2;
import w1.n_2;
import w1.v_2;

public class TapTapActivity extends PrivacyPolicyActivity {

    /**
     * Every log line from this class uses this tag, so filtering logcat on PrivacyPolicy shows the
     * whole consent, login and compliance sequence.
     */
    private static final String TAG = "PrivacyPolicy";

    // TapTap 绿色品牌色
    private static final int COLOR_TAPTAP_GREEN = 0xFF15C5CE;    // #15C5CE
    /**
     * COLOR_TAPTAP_GREEN fills the login button and colours the success message; this darker shade
     * appears only while that button is pressed.
     */
    private static final int COLOR_TAPTAP_GREEN_DARK = 0xFF0FA8B0; // 按下态

    // Material Design 3 色板（与 PrivacyPolicyActivity 统一）
    private static final int COLOR_SURFACE = 0xFF1C1B1F;          // #1C1B1F
    /**
     * SURFACE backs both full-screen pages, SURFACE_CONTAINER the rounded cards, CONTAINER_HIGH
     * the placeholder avatar circle, PRIMARY the avatar ring and achievements button, and ERROR
     * the failure text and logout button.
     */
    private static final int COLOR_SURFACE_CONTAINER = 0xFF2B2930; // #2B2930
    private static final int COLOR_SURFACE_CONTAINER_HIGH = 0xFF36343B; // #36343B
    private static final int COLOR_ON_SURFACE = 0xFFE6E1E5;        // #E6E1E5
    private static final int COLOR_ON_SURFACE_VARIANT = 0xFFCAC4D0; // #CAC4D0
    private static final int COLOR_PRIMARY = 0xFFD0BCFF;           // #D0BCFF
    private static final int COLOR_ON_PRIMARY = 0xFF381E72;        // #381E72
    private static final int COLOR_ERROR = 0xFFF2B8B5;              // #F2B8B5

    // MD3 图标 ID
    private static final int MD3_ICON_PLAY = 0;
    /**
     * These ids are the cases of createMD3Icon's switch; any other value gives back a fully
     * transparent bitmap of the requested size.
     */
    private static final int MD3_ICON_TROPHY = 1;
    private static final int MD3_ICON_LOGOUT = 10;

    /**
     * Rebuilt on every showTapTapStep call; the login callbacks always write to the instances from
     * the latest build.
     */
    private View mLoginButton;
    private TextView mLoginStatusText;
    /**
     * Non-null only between loadAvatarAsync starting a request and the next clearAvatar, so it
     * marks a view that may still have a request attached.
     */
    private ImageView mAvatarImage;
    /**
     * Holds the 200 ms login poll, and after success the 600 ms one-shot that starts the
     * compliance check.
     */
    private Runnable mLoginPollRunnable;
    /**
     * Holds the first compliance poll, the poll restarted after a restriction code, or the 3000 ms
     * retry after code 1200.
     */
    private Runnable mCompliancePollRunnable;

    /**
     * The SDK is initialised before the account is read. A non-empty cached account skips the
     * login card. An empty string, which the getter also returns when reflection fails, shows the
     * card.
     */
    @Override
    public void proceedAfterPrivacy() {
        // 隐私同意后初始化 TapTap SDK
        initTapTapSdk();

        // 检查是否已登录
        String account = getTapTapCurrentAccount();
        // Both null and empty are checked because the getter can return the bridge's null
        // unchanged, and it returns an empty string on failure.
        if (account != null && !account.isEmpty()) {
            // 已有登陆缓存，直接检查合规
            startComplianceCheck(account);
        } else {
            // 需要手动登陆
            showTapTapStep();
        }
    }

    /**
     * The avatar request is cancelled before the parent starts the game, so no load is left
     * writing into the view that is about to be left behind.
     */
    @Override
    public void launchGame() {
        clearAvatar();
        super.launchGame();
    }

    @Override
    public void onDestroy() {
        clearAvatar();
        super.onDestroy();
        // The two fields hold the live poll or, once it has ended, the 600 ms or 3000 ms one-shot
        // post that follows it, so removing them here removes every post this class makes.
        if (mHandler != null) {
            if (mLoginPollRunnable != null) {
                mHandler.removeCallbacks(mLoginPollRunnable);
            }
            if (mCompliancePollRunnable != null) {
                mHandler.removeCallbacks(mCompliancePollRunnable);
            }
        }
    }


    /**
     * 初始化 TapTap SDK
     */
    private void initTapTapSdk() {
        try {
            // 检测设备方向：横屏为 1，竖屏为 0
            int landscape = (getResources().getConfiguration().orientation
                ==Configuration.ORIENTATION_LANDSCAPE) ? 1 : 0;

            // getMethod matches this exact eight-parameter signature. Any mismatch throws
            // NoSuchMethodException, which the catch only logs, leaving the rest of the flow to
            // run against an uninitialised bridge.
            Method initMethod = TapTapBridge.class.getMethod("init",
                Activity.class, String.class, String.class, String.class,
                boolean.class, int.class, boolean.class, boolean.class);
            // Reflection unboxes Boolean.TRUE, Boolean.FALSE and the Integer landscape flag into
            // the primitive parameters; for example, a phone held sideways passes 1.
            initMethod.invoke(null, this,
                Constants.taptapClientId,
                Constants.taptapClientToken,
                Constants.taptapRegion,
                Constants.taptapEnableLog,
                landscape,
                Boolean.TRUE,
                Boolean.FALSE
            );
            Log.i(TAG, "TapTap SDK initialized in TapTapActivity");
        } catch (Exception e) {
            Log.e(TAG, "Failed to init TapTap SDK: " + e.toString());
        }
    }

    /**
     * 获取 TapTap 登陆状态
     */
    private int getTapTapLoginState() {
        // A reflection error, or a null result failing to unbox, returns 0. The login poll then
        // handles 0 as whichever STATE_ constant equals it, or keeps waiting if none does.
        try {
            Method method = TapTapBridge.class.getMethod("getLoginState");
            return (Integer) method.invoke(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 获取 TapTap 登陆错误信息
     */
    private String getTapTapLoginError() {
        // Used only for the failure log line, so the empty fallback affects logging and nothing
        // else.
        try {
            Method method = TapTapBridge.class.getMethod("getLoginError");
            return (String) method.invoke(null);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取 TapTap 当前登录账户（JSON 字符串）
     */
    private String getTapTapCurrentAccount() {
        // Returns an empty string on failure, so every caller treats a broken bridge the same as
        // having no cached account.
        try {
            Method method = TapTapBridge.class.getMethod("getCurrentAccount");
            return (String) method.invoke(null);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Step 1: TapTap 登录引导页
     * 沉浸式全屏设计，Material Design 3 风格
     */
    private void showTapTapStep() {
        // The avatar request is cancelled before the views go, so a load started for the ready
        // page cannot finish into a detached image view.
        clearAvatar();
        // Whatever step was showing is discarded; the login button and status text fields are
        // pointed at fresh views below.
        mContentFrame.removeAllViews();

        int dp8 = dpToPx(8);
        int dp12 = dpToPx(12);
        int dp24 = dpToPx(24);
        int dp32 = dpToPx(32);
        int dp48 = dpToPx(48);

        // TapTap 品牌主题居中
        LinearLayout outerLayout = new LinearLayout(this);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.setBackgroundColor(COLOR_SURFACE);      // #1C1B1F 深色背景
        outerLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // 上方弹性空白
        View spaceTop = new View(this);
        // A zero height with weight 1 here and on the matching bottom spacer splits the leftover
        // height equally, which centres the card vertically.
        LinearLayout.LayoutParams spaceTopParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        outerLayout.addView(spaceTop, spaceTopParams);

        // Surface Container 圆角卡片容器
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp48, dp32, dp48, dp32);

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(COLOR_SURFACE_CONTAINER);
        cardBg.setCornerRadius(dpToPx(28));
        card.setBackground(cardBg);

        TextView titleView = new TextView(this);
        titleView.setText(getString(getStringResourceId("taptap_login_title")));
        titleView.setTextColor(COLOR_ON_SURFACE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = dp8;
        card.addView(titleView, titleParams);

        // This same view later shows the progress, success, cancel and failure messages, each of
        // which also resets its colour.
        mLoginStatusText = new TextView(this);
        mLoginStatusText.setText(getString(getStringResourceId("taptap_login_subtitle")));
        mLoginStatusText.setTextColor(COLOR_ON_SURFACE_VARIANT);
        mLoginStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mLoginStatusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.bottomMargin = dp24;
        card.addView(mLoginStatusText, statusParams);

        // The click starts login, and startTapTapLogin disables this view straight away, so a
        // second tap cannot start a second poll.
        mLoginButton = createTapTapButton(getString(getStringResourceId("taptap_login_button")));
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTapTapLogin();
            }
        });
        // The fixed 280dp width matches the start and achievements buttons on the ready page.
        LinearLayout.LayoutParams loginBtnParams = new LinearLayout.LayoutParams(
            dpToPx(280),
            ViewGroup.LayoutParams.WRAP_CONTENT);
        loginBtnParams.bottomMargin = dp12;
        card.addView(mLoginButton, loginBtnParams);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(dp24, 0, dp24, 0);
        outerLayout.addView(card, cardParams);

        // 下方弹性空白，使卡片垂直居中
        View spaceBottom = new View(this);
        LinearLayout.LayoutParams spaceBottomParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        outerLayout.addView(spaceBottom, spaceBottomParams);

        FrameLayout.LayoutParams outerParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        mContentFrame.addView(outerLayout, outerParams);
    }

    /**
     * 创建 TapTap 风格按钮（品牌绿 + 按下效果）
     */
    private TextView createTapTapButton(String text) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dpToPx(24), dpToPx(14), dpToPx(24), dpToPx(14));
        btn.setClickable(true);
        btn.setFocusable(true);

        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(COLOR_TAPTAP_GREEN);
        normalDrawable.setCornerRadius(dpToPx(24));

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setColor(COLOR_TAPTAP_GREEN_DARK);
        pressedDrawable.setCornerRadius(dpToPx(24));

        android.graphics.drawable.StateListDrawable stateList = new android.graphics.drawable.StateListDrawable();
        // States are matched in insertion order. The pressed entry must come before the empty
        // state set, which matches everything; reversed, the normal fill would always win.
        stateList.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateList.addState(new int[]{}, normalDrawable);

        btn.setBackground(stateList);
        return btn;
    }

    /**
     * 创建文本按钮（Material Design 3）
     */
    private TextView createTextButton(String text) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextColor(COLOR_ON_SURFACE_VARIANT);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
        btn.setClickable(true);
        btn.setFocusable(true);

        // 按下高亮背景
        GradientDrawable pressedDrawable = new GradientDrawable();
        // Alpha 0x1A is 26 of 255, about 10% opacity, over the on-surface-variant tone.
        pressedDrawable.setColor(0x1ACAC4D0);  // 半透明 ON_SURFACE_VARIANT
        pressedDrawable.setCornerRadius(dpToPx(20));

        android.graphics.drawable.StateListDrawable stateList = new android.graphics.drawable.StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        // Outside the pressed state the null drawable leaves no background, so the button looks
        // like plain text.
        stateList.addState(new int[]{}, null);

        btn.setBackground(stateList);
        return btn;
    }

    /**
     * 启动 TapTap 登录流程（轮询模式）
     */
    private void startTapTapLogin() {
        // 禁用按钮
        mLoginButton.setEnabled(false);
        // The button stays dimmed and disabled until resetLoginUI runs on cancel or failure; on
        // success the whole page is replaced instead.
        mLoginButton.setAlpha(0.6f);
        mLoginStatusText.setText(getString(getStringResourceId("taptap_login_progress")));
        mLoginStatusText.setTextColor(COLOR_ON_SURFACE_VARIANT);

        // 调用原生登录
        try {
            // If the method lookup or the call fails, the failure path re-enables the button and
            // returns before any poll is posted.
            Method loginMethod = TapTapBridge.class.getMethod("login",
                Activity.class, String.class);
            loginMethod.invoke(null, this, Constants.taptapScopes);
        } catch (Exception e) {
            Log.e(TAG, "Failed to invoke TapTap login", e);
            onTapTapLoginFailed("SDK error: " + e.getMessage());
            return;
        }

        // 开始轮询登陆状态
        mLoginPollRunnable = new Runnable() {
            @Override
            public void run() {
                int loginState = getTapTapLoginState();
                switch (loginState) {
                    case TapTapBridge.STATE_SUCCESS: // 登录成功
                        onTapTapLoginSuccess();
                        break;
                    case TapTapBridge.STATE_CANCELLED: // 登录取消
                        onTapTapLoginCancelled();
                        break;
                    case TapTapBridge.STATE_FAILED: // 登录失败
                        onTapTapLoginFailed(getTapTapLoginError());
                        break;
                    case TapTapBridge.STATE_IN_PROGRESS: // 等待中
                        // 继续轮询
                        mHandler.postDelayed(this, 200);
                        break;
                    // Unrecognised states keep polling, so a state that never becomes terminal
                    // polls until onDestroy removes the post.
                    default:
                        // 其他状态同样继续轮询
                        mHandler.postDelayed(this, 200);
                        break;
                }
            }
        };
        // The first check happens 200 ms after the login call returns, never synchronously inside
        // the click.
        mHandler.postDelayed(mLoginPollRunnable, 200);
    }

    /**
     * 登录成功回调（主线程）
     */
    private void onTapTapLoginSuccess() {
        // The button stays disabled here, so no second login can start during the hand-off below.
        mLoginStatusText.setText(getString(getStringResourceId("taptap_login_success")));
        mLoginStatusText.setTextColor(COLOR_TAPTAP_GREEN);

        // 稍后进入合规检查流程
        mLoginPollRunnable = new Runnable() {
            @Override
            public void run() {
                String account = getTapTapCurrentAccount();
                startComplianceCheck(account);
            }
        };
        mHandler.postDelayed(mLoginPollRunnable, 600);
    }

    /**
     * 登录取消回调（主线程）
     */
    private void onTapTapLoginCancelled() {
        // resetLoginUI re-enables the button and invokes the bridge's resetLoginState before the
        // user can start another attempt.
        mLoginStatusText.setText(getString(getStringResourceId("taptap_login_cancelled")));
        mLoginStatusText.setTextColor(COLOR_ON_SURFACE_VARIANT);
        resetLoginUI();
    }

    /**
     * 登录失败回调（主线程）
     */
    private void onTapTapLoginFailed(String error) {
        // The user sees only the generic failure text; the detailed bridge error or exception
        // message goes to the log.
        mLoginStatusText.setText(getString(getStringResourceId("taptap_login_failed")));
        mLoginStatusText.setTextColor(COLOR_ERROR);
        Log.e(TAG, "TapTap login failed: " + error);
        resetLoginUI();
    }

    /**
     * 重置登录 UI 状态
     */
    private void resetLoginUI() {
        // The enabled state and the alpha must both be restored, because startTapTapLogin changed
        // both.
        mLoginButton.setEnabled(true);
        mLoginButton.setAlpha(1.0f);
        try {
            Method resetMethod = TapTapBridge.class.getMethod("resetLoginState");
            resetMethod.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to reset TapTap state", e);
        }
    }

    /**
     * Step 2: 合规验证
     * 通过 TapTapBridge 启动防沉迷验证流程，并轮询合规状态。
     */
    private void startComplianceCheck(final String account) {
        // 从 account JSON 中提取 unionId
        String unionId = null;
        // optString with a null fallback yields null when the key is absent. A malformed JSON
        // string throws into the catch, leaving unionId null as well.
        try {
            if (account != null && !account.isEmpty()) {
                JSONObject json = new JSONObject(account);
                unionId = json.optString("unionId", null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse unionId from account JSON", e);
        }

        // A missing unionId sends even the cached-account path back to the login card; for
        // example, an account string of "{}" gives null and shows the card.
        if (unionId == null || unionId.isEmpty()) {
            Log.e(TAG, "No unionId available for compliance check, going to login");
            showTapTapStep();
            return;
        }

        // 启动合规验证
        try {
            // 先注册回调
            Method registerCb = TapTapBridge.class.getMethod("registerComplianceCallback");
            // The callback is registered on every call, including each restart after a code 1200
            // retry.
            registerCb.invoke(null);

            // 发起合规请求
            Method startupCompliance = TapTapBridge.class.getMethod("startupCompliance",
                Activity.class, String.class);
            startupCompliance.invoke(null, this, unionId);
            Log.i(TAG, "Compliance startup invoked for unionId=" + unionId);
        } catch (Exception e) {
            // If either reflective call fails, the ready page opens with no compliance result and
            // no poll posted.
            Log.e(TAG, "Failed to start compliance: " + e.toString());
            // 合规启动失败，直接进入就绪页
            showStartGameStep(account);
            return;
        }

        // 开始轮询合规状态
        mCompliancePollRunnable = new Runnable() {
            @Override
            public void run() {
                // Only COMPLIANCE_IDLE re-posts. Any other code, even one the switch does not
                // name, ends this poll and is handed to onComplianceResult together with the
                // original account string.
                int code = getComplianceState();
                if (code == TapTapBridge.COMPLIANCE_IDLE) {
                    // 0 = 等待中，继续轮询
                    mHandler.postDelayed(this, 300);
                    return;
                }
                onComplianceResult(code, account);
            }
        };
        mHandler.postDelayed(mCompliancePollRunnable, 300);
    }

    /**
     * 获取 TapTap 合规结果代码
     */
    private int getComplianceState() {
        // Returns 0 on any reflection error; if 0 equals COMPLIANCE_IDLE, a failing bridge makes
        // the poll wait forever instead of falling to the unknown-code branch.
        try {
            Method method = TapTapBridge.class.getMethod("getComplianceState");
            return (Integer) method.invoke(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 处理合规结果
     * @param code 合规代码
     * @param account 用户账户JSON
     */
    private void onComplianceResult(int code, String account) {
        Log.i(TAG, "Compliance result: code=" + code);

        // Each branch either replaces the page or posts exactly one new runnable into
        // mCompliancePollRunnable, so at most one compliance post is pending at a time.
        switch (code) {
            case TapTapBridge.COMPLIANCE_LOGIN_SUCCESS: // 通过防沉迷，可以游戏
                showStartGameStep(account);
                break;

            case TapTapBridge.COMPLIANCE_PERIOD_RESTRICT:
            case TapTapBridge.COMPLIANCE_DURATION_LIMIT:
            case TapTapBridge.COMPLIANCE_AGE_LIMIT: // 防沉迷限制进入游戏
                // The three restriction codes share this path: the compliance state is reset, then
                // polling resumes.
                Log.i(TAG, "Compliance restricts game access (code=" + code + "), SDK dialog shown, continuing poll");
                // 继续轮询等待用户操作
                resetComplianceState();
                // This poll keeps polling while the state is IDLE and passes the next code back
                // into this method, so a later pass can land here again or move on to the ready
                // page or the login card.
                mCompliancePollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int state = getComplianceState();
                        if (state == TapTapBridge.COMPLIANCE_IDLE) {
                            mHandler.postDelayed(this, 300);
                        } else {
                            onComplianceResult(state, account);
                        }
                    }
                };
                mHandler.postDelayed(mCompliancePollRunnable, 300);
                break;

            case 1200: // 网络错误，自动重试
                Log.e(TAG, "Compliance network error, retrying...");
                // After 3000 ms the account is read afresh. If it is still present, the state is
                // reset and the whole check restarts, registration included; if it is gone, the
                // login card is shown.
                mCompliancePollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String currentAccount = getTapTapCurrentAccount();
                        if (currentAccount != null && !currentAccount.isEmpty()) {
                            resetComplianceState();
                            startComplianceCheck(currentAccount);
                        } else {
                            showTapTapStep();
                        }
                    }
                };
                mHandler.postDelayed(mCompliancePollRunnable, 3000);
                break;

            case TapTapBridge.COMPLIANCE_EXITED:
            case TapTapBridge.COMPLIANCE_SWITCH_ACCOUNT:
            case TapTapBridge.COMPLIANCE_REAL_NAME_STOP: // 需要重新登录
                Log.i(TAG, "Compliance requires re-login (code=" + code + ")");
                // The login card is shown whether or not the logout call succeeds.
                try {
                    Method logoutMethod = TapTapBridge.class.getMethod("logout");
                    logoutMethod.invoke(null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to logout after compliance exit", e);
                }
                showTapTapStep();
                break;

            default:
                // 未知合规代码，回退到登录页
                Log.w(TAG, "Unknown compliance code: " + code + ", returning to login");
                // Handled the same way as the re-login codes, except for the warning-level log.
                try {
                    Method logoutMethod = TapTapBridge.class.getMethod("logout");
                    logoutMethod.invoke(null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to logout after unknown compliance code", e);
                }
                showTapTapStep();
                break;
        }
    }

    /**
     * 重置合规状态
     */
    private void resetComplianceState() {
        // Called before compliance polling resumes after a restriction and before a retry after
        // code 1200; a failure is only logged.
        try {
            Method method = TapTapBridge.class.getMethod("resetComplianceState");
            method.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to reset compliance state", e);
        }
    }
    /**
     * Step 3: 就绪页
     * 沉浸式全屏设计，TapTap 头像 + 用户信息 + 开始游戏按钮
     * Material Design 3 Expressive 风格
     */
    private void showStartGameStep(String account) {
        // Cancels any avatar request still attached to an earlier ready page before its views are
        // removed.
        clearAvatar();
        mContentFrame.removeAllViews();

        int dp4 = dpToPx(4);
        int dp8 = dpToPx(8);
        int dp12 = dpToPx(12);
        int dp16 = dpToPx(16);
        int dp24 = dpToPx(24);
        int dp32 = dpToPx(32);

        String userName = null;
        String avatarUrl = null;
        try {
            // Name and avatar URL come from the same account JSON as unionId. A parse error leaves
            // both null, giving the default name and no avatar load.
            if (account != null && !account.isEmpty()) {
                JSONObject json = new JSONObject(account);
                userName = json.optString("name", null);
                avatarUrl = json.optString("avatar", null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse account JSON", e);
        }
        // An empty name falls back too, so the name line never renders blank.
        if (userName == null || userName.isEmpty()) {
            userName = "TapTap User";
        }

        FrameLayout rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(COLOR_SURFACE);
        rootContainer.setPadding(dp24, dp24, dp24, dp24);

        // 中心 Surface Container 卡片（内容较少，用 WRAP_CONTENT + CENTER 居中）
        ScrollView centerWrapper = new ScrollView(this);
        // With fillViewport off, the ScrollView sizes to the card, so the short card stays centred
        // rather than stretched.
        centerWrapper.setFillViewport(false);  // 按内容大小而非撑满
        // The outline comes from the rounded background set below, so clipping to it keeps the
        // card's children inside the 28dp corners while scrolling.
        centerWrapper.setClipToOutline(true);

        LinearLayout centerCard = new LinearLayout(this);
        centerCard.setOrientation(LinearLayout.VERTICAL);
        centerCard.setGravity(Gravity.CENTER_HORIZONTAL);
        // 屏幕高度紧凑时减小内边距
        int screenH = getResources().getConfiguration().screenHeightDp;
        // For example, a screen 400dp tall gets 16dp vertical padding, while 720dp gets 32dp.
        int cardPad = screenH < 480 ? dp16 : dp32;
        centerCard.setPadding(dpToPx(48), cardPad, dpToPx(48), cardPad);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(COLOR_SURFACE_CONTAINER);  // 中间深色调
        cardBg.setCornerRadius(dpToPx(28));
        // 圆角背景设在滚动容器上，配合 clipToOutline 裁剪
        centerWrapper.setBackground(cardBg);

        // 头像 + 光圈环
        boolean isShort = screenH < 480;
        // The same 480dp cut-off shrinks the avatar from 72dp to 56dp and tightens the margins
        // below.
        int avatarSize = dpToPx(isShort ? 56 : 72);
        int ringWidth = dpToPx(3);

        // The ring frame is one stroke width larger on each side; at density 2, a 72dp avatar is
        // 144 px and the frame is 144 + 2 × 6 = 156 px, so the 3dp stroke surrounds the image.
        int ringTotalSize = avatarSize + ringWidth * 2;
        FrameLayout avatarRing = new FrameLayout(this);
        GradientDrawable ringDrawable = new GradientDrawable();
        ringDrawable.setShape(GradientDrawable.OVAL);
        ringDrawable.setColor(Color.TRANSPARENT);
        ringDrawable.setStroke(ringWidth, COLOR_PRIMARY);
        avatarRing.setBackground(ringDrawable);

        ImageView avatarImg = new ImageView(this);
        avatarImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The placeholder circle is drawn at the exact pixel size, and loadAvatarAsync reads it
        // back from this view for its request settings.
        avatarImg.setImageBitmap(createEmptyAvatar(avatarSize));

        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
            avatarSize, avatarSize, Gravity.CENTER);
        avatarRing.addView(avatarImg, avatarParams);

        LinearLayout.LayoutParams ringParams = new LinearLayout.LayoutParams(
            ringTotalSize, ringTotalSize);
        ringParams.bottomMargin = isShort ? dp12 : dp16;
        centerCard.addView(avatarRing, ringParams);

        // 用户名
        TextView nameView = new TextView(this);
        nameView.setText(userName);
        nameView.setTextColor(COLOR_ON_SURFACE);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.bottomMargin = dp4;
        centerCard.addView(nameView, nameParams);

        // 副标题
        TextView welcomeTitle = new TextView(this);
        welcomeTitle.setText(getString(getStringResourceId("start_game_welcome")));
        welcomeTitle.setTextColor(COLOR_ON_SURFACE_VARIANT);
        welcomeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        welcomeTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams welcomeParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        welcomeParams.bottomMargin = isShort ? dp16 : dp24;
        centerCard.addView(welcomeTitle, welcomeParams);

        TextView startGameBtn = createFilledButton(getString(getStringResourceId("start_game_button")));
        setMD3IconOnButton(startGameBtn, createMD3Icon(MD3_ICON_PLAY, dpToPx(18), COLOR_ON_PRIMARY));
        startGameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchGame();
            }
        });
        LinearLayout.LayoutParams gameBtnParams = new LinearLayout.LayoutParams(
            dpToPx(280),
            ViewGroup.LayoutParams.WRAP_CONTENT);
        gameBtnParams.bottomMargin = isShort ? dp8 : dp12;
        centerCard.addView(startGameBtn, gameBtnParams);

        LinearLayout achievementRow = new LinearLayout(this);
        achievementRow.setOrientation(LinearLayout.HORIZONTAL);
        achievementRow.setGravity(Gravity.CENTER);
        TextView achievementBtn = createOutlinedButton("查看成就");
        achievementBtn.setTextColor(COLOR_PRIMARY);
        setMD3IconOnButton(achievementBtn, createMD3Icon(MD3_ICON_TROPHY, dpToPx(16), COLOR_PRIMARY));
        achievementBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTapTapAchievements();
            }
        });
        // Inside the 280dp row, MATCH_PARENT makes the outlined button exactly 280dp wide, lining
        // it up with the start button.
        LinearLayout.LayoutParams achParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 按钮撑满整行宽度
        achievementRow.addView(achievementBtn, achParams);

        LinearLayout.LayoutParams achRowParams = new LinearLayout.LayoutParams(
            dpToPx(280),
            ViewGroup.LayoutParams.WRAP_CONTENT);
        achRowParams.bottomMargin = isShort ? dp8 : dp12;
        centerCard.addView(achievementRow, achRowParams);

        // 底部：切换用户按钮（轻量文本按钮）
        TextView logoutBtn = createTextButton(getString(getStringResourceId("start_game_logout")));
        logoutBtn.setTextColor(COLOR_ERROR);
        setMD3IconOnButton(logoutBtn, createMD3Icon(MD3_ICON_LOGOUT, dpToPx(16), COLOR_ERROR));
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogout();
            }
        });
        centerCard.addView(logoutBtn, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 放入滚动容器
        centerWrapper.addView(centerCard, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Centre gravity places the wrap-content scroll card in the middle, and the ScrollView
        // lets it scroll when it is taller than the padded screen.
        rootContainer.addView(centerWrapper, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));

        // 根容器铺满内容区
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        mContentFrame.addView(rootContainer, containerParams);

        // 异步加载头像
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            loadAvatarAsync(avatarUrl, avatarImg, avatarSize);
        }

        // 自动检查 TapTap 更新
        checkTapTapUpdate();
    }

    /**
     * 调用 TapTap SDK 强制更新检查
     */
    private void checkTapTapUpdate() {
        // Runs every time the ready page is built, including after each code 1200 retry that
        // passes; a failure is only logged, so the page stays usable.
        try {
            Method checkUpdate = TapTapBridge.class.getMethod("checkForceUpdate");
            checkUpdate.invoke(null);
            Log.i(TAG, "TapTap update check initiated");
        } catch (Exception e) {
            Log.e(TAG, "Failed to check TapTap update: " + e.toString());
        }
    }

    /**
     * 显示 TapTap 成就墙
     */
    private void showTapTapAchievements() {
        // A failure is only logged; the ready page stays as it is.
        try {
            Method achievements = TapTapBridge.class.getMethod("showAchievements");
            achievements.invoke(null);
            Log.i(TAG, "TapTap achievements showcase opened");
        } catch (Exception e) {
            Log.e(TAG, "Failed to show TapTap achievements: " + e.toString());
        }
    }

    /**
     * 取消当前头像加载请求
     */
    private void clearAvatar() {
        // Acts only when loadAvatarAsync recorded a view. The field is then cleared, so repeated
        // calls from launchGame, onDestroy and page changes do nothing.
        if (mAvatarImage != null) {
            b_2.c(getApplicationContext())
                .k(new k_2(mAvatarImage));
            mAvatarImage = null;
        }
    }

    /**
     * 异步加载头像，按显示尺寸解码，带超时与占位图
     */
    private void loadAvatarAsync(String avatarUrl, ImageView target, int size) {
        // 在启动任务前记录当前头像引用，用于 clear
        mAvatarImage = target;

        m_2 requestManager = b_2.c(getApplicationContext());
        // The request is built from the URL and the pixel size passed in, for example 144 by 144
        // for a 72dp avatar at density 2. The view's current drawable, the placeholder circle, is
        // given in two of its settings.
        j_2 request = (j_2) new j_2(requestManager.a, requestManager, requestManager.b)
            .a(m_2.k)
            .y(avatarUrl)
            .i(size, size)
            .r(new i_2())
            .d(l_2.d)
            .m(u1.a_2.b, 5000)
            .j(target.getDrawable())
            .e(target.getDrawable());

        // 必须在主线程发起；未设置变换时按 ImageView 的 scaleType 追加可选变换
        q_2.a();
        a_2 options;
        // When a_2.g(request.a, 2048) is false and the view has a scale type, that scale type
        // chooses which option chain is cloned onto the request. This view is set to FIT_CENTER,
        // so that branch is the one taken.
        if (!a_2.g(request.a, 2048) && target.getScaleType() != null) {
            switch (target.getScaleType()) {
                case CENTER_CROP:
                    options = request.clone().h(n_2.d, new g_2());
                    break;
                case CENTER_INSIDE:
                    options = request.clone().h(n_2.c, new h_2());
                    options.p = true;
                    break;
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                    options = request.clone().h(n_2.b, new v_2());
                    options.p = true;
                    break;
                case FIT_XY:
                    options = request.clone().h(n_2.c, new h_2());
                    options.p = true;
                    break;
                default:
                    // Scale types with no case here, such as CENTER and MATRIX, keep the request's
                    // own options unchanged.
                    options = request;
                    break;
            }
        } else {
            options = request;
        }

        // 根据转码类型创建 Bitmap 或 Drawable 目标
        Class<?> transcodeClass = request.t;
        f2.a_2 viewTarget;
        if (Bitmap.class.equals(transcodeClass)) {
            viewTarget = new f2.a_2(target, 0);
        } else {
            if (!Drawable.class.isAssignableFrom(transcodeClass)) {
                throw new IllegalArgumentException("Unhandled class: " + transcodeClass
                        + ", try .as*(Class).transcode(ResourceTranscoder)");
            }
            viewTarget = new f2.a_2(target, 1);
        }
        request.x(viewTarget, options);
    }

    /**
     * 无头像时显示的默认占位头像
     */
    private Bitmap createEmptyAvatar(int size) {
        // ARGB_8888 keeps the corners transparent around the circle. For size 144, the circle is
        // centred at 72,72 with radius 72, exactly filling the square.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_SURFACE_CONTAINER_HIGH);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return bitmap;
    }

    /**
     * Canvas 绘制 Material Design 3 极简风格图标
     * 使用 ANTI_ALIAS_FLAG 保证边缘光滑
     */
    private Bitmap createMD3Icon(int type, int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        float cx = size / 2f;
        float cy = size / 2f;

        // All coordinates are fractions of size, so an icon scales with the pixel size requested.
        // For example, at 36 px the play triangle's corners are at 10.8,6.48 and 28.8,18 and
        // 10.8,29.52.
        switch (type) {
            case MD3_ICON_PLAY: {
                // ▶ 播放三角形
                paint.setStyle(Paint.Style.FILL);
                Path path = new Path();
                path.moveTo(size * 0.30f, size * 0.18f);
                path.lineTo(size * 0.80f, cy);
                path.lineTo(size * 0.30f, size * 0.82f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            case MD3_ICON_TROPHY: {
                // 成就 — 五角星 + 底座
                paint.setStyle(Paint.Style.FILL);
                Path star = new Path();
                float starCy = cy * 0.9f;
                float outerR = size * 0.38f;
                float innerR = size * 0.16f;
                // Each step adds an outer point at i×72−90 degrees, the first straight up, then an
                // inner point 36 degrees later. That gives ten vertices alternating between radii
                // of 0.38 and 0.16 of size, around a centre at 0.45 of size, which leaves room for
                // the base.
                for (int i = 0; i < 5; i++) {
                    double outerAngle = Math.toRadians(i * 72 - 90);
                    float x = cx + (float) (outerR * Math.cos(outerAngle));
                    float y = starCy + (float) (outerR * Math.sin(outerAngle));
                    if (i == 0) {
                        star.moveTo(x, y);
                    } else {
                        star.lineTo(x, y);
                    }
                    double innerAngle = Math.toRadians(i * 72 - 54);
                    star.lineTo(cx + (float) (innerR * Math.cos(innerAngle)),
                               starCy + (float) (innerR * Math.sin(innerAngle)));
                }
                star.close();
                canvas.drawPath(star, paint);
                // 底座
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(size * 0.08f);
                canvas.drawLine(size * 0.32f, size * 0.88f,
                               size * 0.68f, size * 0.88f, paint);
                break;
            }
            case MD3_ICON_LOGOUT: {
                // ⇥ 切换账号: 门 + 箭头
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(size * 0.09f);
                // 门轮廓
                Path door = new Path();
                door.moveTo(size * 0.58f, size * 0.15f);
                door.lineTo(size * 0.20f, size * 0.15f);
                door.lineTo(size * 0.20f, size * 0.85f);
                door.lineTo(size * 0.58f, size * 0.85f);
                canvas.drawPath(door, paint);
                // 箭头杆
                canvas.drawLine(size * 0.42f, cy, size * 0.82f, cy, paint);
                // 箭头
                Path arrow = new Path();
                // The arrowhead is two strokes meeting at the shaft's end point, 0.82 of size on
                // the centre line.
                arrow.moveTo(size * 0.68f, size * 0.35f);
                arrow.lineTo(size * 0.82f, cy);
                arrow.lineTo(size * 0.68f, size * 0.65f);
                canvas.drawPath(arrow, paint);
                break;
            }
        }
        // An unmatched type falls through the switch with nothing drawn, so the bitmap stays
        // transparent.
        return bitmap;
    }

    /**
     * 将 Canvas 绘制图标设置到按钮 compound drawable 上
     */
    private void setMD3IconOnButton(TextView button, Bitmap icon) {
        // setCompoundDrawables uses the drawable's bounds as given, so they must be set first.
        // Using the bitmap's own pixel size shows the icon unscaled.
        Drawable drawable = new BitmapDrawable(getResources(), icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        // Only the left slot is set, and this call also clears any top, right and bottom compound
        // drawables on the button.
        button.setCompoundDrawables(drawable, null, null, null);
        button.setCompoundDrawablePadding(dpToPx(6));
        button.setGravity(Gravity.CENTER);
    }

    /**
     * 退出登录并重置
     */
    private void performLogout() {
        // Both calls share one try block, so if exitCompliance fails, logout is never attempted.
        try {
            Method exitCompliance = TapTapBridge.class.getMethod("exitCompliance");
            exitCompliance.invoke(null);
            Method logoutMethod = TapTapBridge.class.getMethod("logout");
            logoutMethod.invoke(null);
            Log.i(TAG, "TapTap logged out (compliance exited)");
        } catch (Exception e) {
            Log.e(TAG, "Failed to logout: " + e.toString());
        }
        // The login card is rebuilt whether or not the bridge calls succeeded, which also cancels
        // the avatar request through showTapTapStep.
        showTapTapStep();
    }
}
