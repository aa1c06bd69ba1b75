/*
 * Robolectric tests of the force-update check that the start-game screen starts, run against the
 * HTTP server that TapTapServerStandIn.start() runs. They wait through ShadowDialog for
 * TapForceUpdateDialog or TapForceUpdateErrorDialog. Then they read the dialog's texts, click its
 * buttons and inspect the intents the activity started. The three cases are a newer forced
 * release, an app already at that version code, and a failed request followed by a retry.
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
import static org.seldalix.android.UiTestSupport.idleUntil;
import static org.seldalix.android.UiTestSupport.signIn;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.taptap.sdk.base.utils.lifecycle.TapLifecycleProvider;
import com.taptap.sdk.update.R;
import com.taptap.sdk.update.dialog.TapForceUpdateDialog;
import com.taptap.sdk.update.dialog.TapForceUpdateErrorDialog;
import com.taptap.server.TapTapServerStandIn;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start-game screen's TapTapBridge.checkForceUpdate against the server stand-in, whose data
 * holds a forced release 2 (1.1.0) of this app (manifest versionCode 1).
 */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {
    /**
     * Shape of a generated session id: 36 characters of lowercase hex digits and hyphens.
     */
    private static final String SESSION_ID = "[0-9a-f-]{36}";

    private Activity activity;

    /** Robolectric creates manifest providers only on demand; a device creates them at process start. */
    @Before
    public void startProcessAndServer() {
        Robolectric.setupContentProvider(TapLifecycleProvider.class, "com.caltario.tinyshadows.tap-lifecycle");
        // The tests call start() again later to read the server's base address, so it must also
        // work while the server is already running.
        TapTapServerStandIn.start();
    }

    /** Agrees, signs in and waits for the start-game screen, which starts the check. */
    private void reachStartGame() {
        activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        click(root, "同意");
        signIn(root, "小影");
        idleUntil(() -> findText(root, "欢迎回来") != null, 10000);
    }

    private static Dialog awaitDialog(Class<? extends Dialog> type) {
        // Only the newest dialog counts, and it must be of the given type and showing; an older
        // dialog of that type no longer counts once a newer one appears.
        idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog())
            && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks confirm (past the debounce interval) and returns the started intent. */
    private Intent confirm(Dialog dialog) {
        // The clock moves forward before every click, so the second confirm does not fall inside
        // the interval that the first one started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        dialog.findViewById(R.id.force_update_confirm).performClick();
        // This is the next intent the activity started, or null if the click started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newerForcedReleaseShowsDialogAndConfirmOpensBrowserOrClient() {
        reachStartGame();
        Dialog dialog = awaitDialog(TapForceUpdateDialog.class);
        View view = dialog.getWindow().getDecorView();
        // The version name of the forced release, as found in the server's data.
        assertNotNull(findText(view, "1.1.0"));
        // The expected text uses the default locale and time zone of the test run.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(1735689600000L));
        assertNotNull(findText(view, date));
        // The release notes keep their line break.
        assertNotNull(findText(view, "修复了若干问题\n新增关卡"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tips_container).getVisibility());

        // Without the TapTap client: the update page in a browser, the session id filled in.
        Intent browser = confirm(dialog);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNull(browser.getPackage());
        Uri page = browser.getData();
        // The prefix pins the page's path. The utm_sid value is checked on its own, because each
        // check makes a new one.
        assertTrue(page.toString(), page.toString().startsWith(
            TapTapServerStandIn.start() + "/app/com.caltario.tinyshadows?utm_sid="));
        String sessionId = page.getQueryParameter("utm_sid");
        assertTrue(sessionId, sessionId.matches(SESSION_ID));
        // Opening the page leaves the dialog showing.
        assertTrue(dialog.isShowing());

        // With the client installed: its own link, same session.
        PackageInfo client = new PackageInfo();
        client.packageName = "com.taptap";
        // With a com.taptap package installed, the next confirm takes the client branch of
        // openUpdate.
        shadowOf(activity.getPackageManager()).installPackage(client);
        Intent tap = confirm(dialog);
        assertEquals("com.taptap", tap.getPackage());
        // The same id in both links shows that updateSessionId put one id into every URL, once per
        // check and not once per click.
        assertEquals("taptap://taptap.cn/app?identifier=com.caltario.tinyshadows&sess_id=" + sessionId,
            tap.getDataString());
    }

    @Test
    public void releaseNotNewerShowsNoDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // Version code 2 makes the forced release not newer than the app, so the check should find
        // no forced update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        reachStartGame();
        // The test waits for the success log of TapUpdateInternal rather than for a dialog,
        // because a result with no update shows nothing.
        idleUntil(() -> ShadowLog.getLogsForTag("TapSDK").stream()
            .anyMatch(item -> item.msg.contains("forceUpdate=false")), 10000);
        // Draining the main looper lets any dialog posted after the log appear before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof TapForceUpdateDialog);
    }

    @Test
    public void failedCheckShowsErrorDialogAndRetryChecksAgain() {
        // With the server stopped, the request fails and onFail posts the error dialog.
        TapTapServerStandIn.stop();
        reachStartGame();
        Dialog error = awaitDialog(TapForceUpdateErrorDialog.class);
        assertNotNull(findText(error.getWindow().getDecorView(), "检查更新失败"));

        TapTapServerStandIn.start();
        // The retry runs the whole check again, now against the restarted server.
        error.findViewById(R.id.update_error_dialog_retry).performClick();
        // The retry click closes the error dialog at once, before the new result arrives.
        assertFalse(error.isShowing());
        awaitDialog(TapForceUpdateDialog.class);
    }
}
