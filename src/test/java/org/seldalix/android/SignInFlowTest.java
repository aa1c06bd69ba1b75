/*
 * Walks PrivacyPolicyActivity from consent through the nickname sign-in dialog, the compliance
 * check and the start-game screen. Each launch resets TapTapBridge's compliance state and then
 * builds a new activity. The signed-in account is not cleared, so a later launch in the same test
 * starts from the kept account. Compliance answers are injected by calling the callback that
 * TapTapCompliance holds in a static field, once the flow has left the idle state. The main looper
 * is then advanced so the flow's poll reads the code. The texts on screen are the observable
 * result of each step.
 */
package org.seldalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.seldalix.android.UiTestSupport.click;
import static org.seldalix.android.UiTestSupport.findText;
import static org.seldalix.android.UiTestSupport.idle;
import static org.seldalix.android.UiTestSupport.idleUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.seldalix.taptap.TapTapBridge;

/** Sign-in, compliance routing and the start-game screen: PrivacyPolicyActivity as launched. */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {
    /**
     * Subtitle of the sign-in step. Tests use its presence to tell that the flow went back to
     * sign-in.
     */
    private static final String LOGIN_SUBTITLE = "请使用 TapTap 账号登录后开始游戏";
    private static final String WELCOME = "欢迎回来";

    /**
     * The activity of the latest launch. root() and loginButton() always look at this one.
     */
    private Activity activity;

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private View launch() {
        // Reset before building, so a state left by the previous launch is not read as this
        // launch's compliance answer.
        TapTapBridge.resetComplianceState();
        activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        return root();
    }

    private View loginButton() {
        return findText(root(), "TapTap 登录");
    }

    /** Taps the sign-in button; the nickname dialog shows. */
    private AlertDialog openSignIn() {
        loginButton().performClick();
        // The dialog is found as the latest alert dialog, so it must be the one the tap just
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Answers the nickname dialog: a name and OK, or null for Cancel. */
    private static void answer(AlertDialog dialog, String nickname) {
        // Null presses Cancel. Otherwise the text goes into the EditText, which is the dialog's
        // custom view, before OK is pressed.
        if (nickname == null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            ((EditText) shadowOf(dialog).getView()).setText(nickname);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Idling runs the button handlers before the check that the dialog has closed.
        idle();
        assertFalse(dialog.isShowing());
    }

    private void signIn(String nickname) {
        answer(openSignIn(), nickname);
    }

    private void waitFor(String text) {
        // Polls for up to 10 s. On timeout idleUntil throws an AssertionError, which fails the
        // test.
        idleUntil(() -> findText(root(), text) != null, 10000);
    }

    /** Waits until the compliance service has answered the startup. */
    private static void awaitComplianceAnswer() {
        // A code is injected only after the state leaves COMPLIANCE_IDLE, that is, once the flow
        // has started the check.
        idleUntil(() -> TapTapBridge.getComplianceState() != TapTapBridge.COMPLIANCE_IDLE, 5000);
    }

    /** The compliance service delivers the code; the flow's poll then reads it. */
    private static void complianceAnswers(int code) throws Exception {
        // Reads the private static callback field by reflection. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException and the test fails.
        Field field = TapTapCompliance.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((TapTapComplianceCallback) field.get(null)).onComplianceResult(code, null);
        // 300 ms of looper time lets the flow's poll run and react to the code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void signInWithNicknameGoesOnAndKeptAccountSkipsSignIn() {
        click(launch(), "同意");
        AlertDialog dialog = openSignIn();
        // While the dialog is open, the screen shows the signing-in text and the button is
        // disabled, so it cannot be tapped twice.
        assertNotNull(findText(root(), "正在登录"));
        assertFalse(loginButton().isEnabled());
        answer(dialog, "小明");
        // 200 ms of looper time lets the success text appear before the wait for the welcome
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(findText(root(), "登录成功"));
        waitFor(WELCOME);
        assertNotNull(findText(root(), "小明"));

        // A second launch with the account kept goes through compliance to the start-game screen.
        launch();
        // With the account kept, the sign-in step is skipped.
        assertNull(findText(root(), LOGIN_SUBTITLE));
        waitFor(WELCOME);
        assertNotNull(findText(root(), "小明"));
    }

    @Test
    public void cancelAndEmptyNicknameShowTheirTextsAndReEnableTheButton() {
        click(launch(), "同意");
        signIn(null);
        idleUntil(() -> findText(root(), "登录已取消") != null, 2000);
        assertTrue(loginButton().isEnabled());

        // A blank nickname counts as a failure, not a cancel, and leaves no account:
        // getCurrentAccount returns an empty string.
        signIn("  ");
        idleUntil(() -> findText(root(), "登录失败") != null, 2000);
        assertTrue(loginButton().isEnabled());
        assertEquals("", TapTapBridge.getCurrentAccount());
    }

    @Test
    public void complianceCodesRouteAsTheFlowSays() throws Exception {
        click(launch(), "同意");
        signIn("阿强");
        awaitComplianceAnswer();
        // 1030/1050/1100: the state is reset and polling goes on until a final answer.
        for (int code : new int[] {1030, 1050, 1100}) {
            complianceAnswers(code);
            // Each of these codes puts the state back to idle and shows no welcome, so the flow
            // keeps waiting.
            assertEquals(TapTapBridge.COMPLIANCE_IDLE, TapTapBridge.getComplianceState());
            assertNull(findText(root(), WELCOME));
        }
        // 500 is the code that lets the flow reach the welcome screen.
        complianceAnswers(500);
        waitFor(WELCOME);

        // 1200: the check is started again after 3 s (the service then answers 500).
        launch();
        awaitComplianceAnswer();
        complianceAnswers(1200);
        // At 2.5 s, before the 3 s restart, the welcome is still absent. waitFor then lets the
        // restart and its answer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(findText(root(), WELCOME));
        waitFor(WELCOME);

        // 1000, 1001, 9002 and unknown codes sign out and return to sign-in.
        for (int code : new int[] {1000, 1001, 9002, 4242}) {
            launch();
            awaitComplianceAnswer();
            complianceAnswers(code);
            assertNotNull(findText(root(), LOGIN_SUBTITLE));
            assertEquals("", TapTapBridge.getCurrentAccount());
            signIn("阿强");
            waitFor(WELCOME);
        }
    }

    @Test
    public void startGameLaunchesEngineAndLogOutReturnsToSignIn() {
        click(launch(), "同意");
        signIn("小红");
        waitFor(WELCOME);

        // Logging out clears the account and returns to the sign-in step.
        click(root(), "退出登录");
        assertNotNull(findText(root(), LOGIN_SUBTITLE));
        assertEquals("", TapTapBridge.getCurrentAccount());

        signIn("小红");
        waitFor(WELCOME);
        click(root(), "开始游戏");
        // Starting the game launches PythonSDLActivity and finishes the flow's activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PythonSDLActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
