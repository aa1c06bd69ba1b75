/*
 * Exercises TapTapBridge's achievement calls end to end against a local server started for each
 * test, with PythonSDLActivity as the host. Each test first signs in with a nickname made unique
 * by System.nanoTime(), and keeps that account's openId for reading the server's achievement page.
 * Results are observed by polling TapTapBridge's state and result getters while the main looper
 * runs. Toasts are found by scanning the views the host's window manager holds besides its own
 * decor view. Offline unlocks are checked through AchievementDataStore, and network availability
 * is switched through the shadowed ConnectivityManager.
 */
package org.seldalix.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.seldalix.android.UiTestSupport.findText;
import static org.seldalix.android.UiTestSupport.idle;
import static org.seldalix.android.UiTestSupport.idleUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.taptap.sdk.achievement.internal.AchievementDataStore;
import com.taptap.server.TapTapServerStandIn;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.seldalix.android.Constants;
import org.seldalix.android.PythonSDLActivity;

/** Achievements reported by the host and the showcase, through TapTapBridge and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
    /**
     * Base URL returned when the server starts, used to build the page and showcase URLs.
     */
    private String server;
    private ActivityController<PythonSDLActivity> controller;
    private Activity host;
    private String openId;

    /** The host's activity with the SDK initialized with the token and a freshly signed-in account. */
    private void start(String clientToken) throws Exception {
        server = TapTapServerStandIn.start();
        // init runs between create and start, so the SDK is set up before the host is started,
        // resumed and made visible. login then opens the nickname dialog over it.
        controller = Robolectric.buildActivity(PythonSDLActivity.class).create();
        host = controller.get();
        // Initialised with the token under test, so a wrong token reaches the server with every
        // call.
        TapTapBridge.init(host, Constants.taptapClientId, clientToken, Constants.taptapRegion, false, 0, true, false);
        controller.start().resume().visible();
        TapTapBridge.login(host, "public_profile");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("player" + System.nanoTime());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // getCurrentAccount returns the account as JSON. Its openId selects this player's page on
        // the server.
        openId = new JSONObject(TapTapBridge.getCurrentAccount()).getString("openId");
    }

    /** Lets the toasts still on screen run out, so the next test starts with none. */
    @After
    public void finishToasts() {
        // As an @After method it also runs when a test fails, so a failed test leaves no toast
        // behind either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static JSONObject unlock(String id, int expectedState) throws Exception {
        TapTapBridge.unlockAchievement(id);
        return await(expectedState);
    }

    private static JSONObject await(int state) throws Exception {
        // Waits for the exact state, then parses the result. An empty result gives null, so a
        // caller reading fields from it fails with a NullPointerException.
        idleUntil(() -> TapTapBridge.getAchievementState() == state, 10000);
        String result = TapTapBridge.getAchievementResult();
        return result.isEmpty() ? null : new JSONObject(result);
    }

    /** The unlock toast over the host that shows the name (set once its fade-in has run), or null. */
    private View toast(String name) {
        // Every view the shadow window manager holds, except the host's decor view, is a
        // candidate. The first one showing the name is returned.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(host.getWindowManager())).getViews()) {
            if (view != host.getWindow().getDecorView() && findText(view, name) != null) return view;
        }
        return null;
    }

    private boolean toastShows(String name) {
        return toast(name) != null;
    }

    private String page() throws Exception {
        // Fetches this player's achievement page as UTF-8 text. Tests look in it for a name
        // followed by its lock status.
        try (InputStream in = new URL(server + "/achievement/page?open_id=" + openId).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // true installs a connected Wi-Fi network. false sets no active network at all.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void unlockNotifiesResultAndShowsToastUntilDisabled() throws Exception {
        start(Constants.taptapClientToken);
        JSONObject result = unlock("first_light", TapTapBridge.ACH_UNLOCK_SUCCESS);
        assertEquals("first_light", result.getString("achievementId"));
        assertEquals("初见微光", result.getString("achievementName"));
        assertEquals("NORMAL", result.getString("achievementType"));
        idleUntil(() -> toastShows("初见微光"), 5000);

        // With toasts disabled the unlock still succeeds and returns its result. Only the toast is
        // missing after a second of looper time.
        TapTapBridge.setAchievementToastEnabled(false);
        assertEquals("影中行者", unlock("shadow_walker", TapTapBridge.ACH_UNLOCK_SUCCESS).getString("achievementName"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(toastShows("影中行者"));
    }

    @Test
    public void incrementsReachTotalThenLastNormalUnlockAlsoUnlocksPlatinum() throws Exception {
        start(Constants.taptapClientToken);
        // After 2 steps currentSteps is 2. Adding 5 unlocks the achievement, and that unlock
        // result reports currentSteps 3.
        TapTapBridge.incrementAchievement("long_night", 2);
        assertEquals(2, await(TapTapBridge.ACH_INCREMENT_SUCCESS).getInt("currentSteps"));
        TapTapBridge.incrementAchievement("long_night", 5);
        JSONObject unlocked = await(TapTapBridge.ACH_UNLOCK_SUCCESS);
        assertEquals("长夜漫行", unlocked.getString("achievementName"));
        assertEquals(3, unlocked.getInt("currentSteps"));

        unlock("first_light", TapTapBridge.ACH_UNLOCK_SUCCESS);
        unlock("shadow_walker", TapTapBridge.ACH_UNLOCK_SUCCESS);
        // The result then changes to the platinum unlock, so the test waits for a result
        // containing PLATINUM rather than for the state. Both toasts still show, the platinum one
        // later.
        TapTapBridge.unlockAchievement("shard_collector");
        idleUntil(() -> TapTapBridge.getAchievementResult().contains("PLATINUM"), 10000);
        JSONObject platinum = new JSONObject(TapTapBridge.getAchievementResult());
        assertEquals(TapTapBridge.ACH_UNLOCK_SUCCESS, TapTapBridge.getAchievementState());
        assertEquals("all_clear", platinum.getString("achievementId"));
        assertEquals("万影归一", platinum.getString("achievementName"));
        idleUntil(() -> toastShows("碎片收集者"), 5000);
        idleUntil(() -> toastShows("万影归一"), 10000);
    }

    @Test
    public void toastEndsCleanlyWhenItsActivityIsGone() throws Exception {
        start(Constants.taptapClientToken);
        unlock("first_light", TapTapBridge.ACH_UNLOCK_SUCCESS);
        idleUntil(() -> toastShows("初见微光"), 5000);
        View toast = toast("初见微光");
        // Destroying the host while its toast shows detaches the toast within 5 s of looper time.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(toast.isAttachedToWindow());

        // The platform removes the toast with its finished activity's window; another activity is on top.
        controller = Robolectric.buildActivity(PythonSDLActivity.class).setup();
        host = controller.get();
        unlock("shadow_walker", TapTapBridge.ACH_UNLOCK_SUCCESS);
        idleUntil(() -> toastShows("影中行者"), 5000);
        // The toast's view is removed before the host is destroyed and another activity is set up.
        // Idling afterwards must run the toast's remaining work without an exception.
        host.getWindowManager().removeViewImmediate(toast("影中行者"));
        controller.pause().stop().destroy();
        Robolectric.buildActivity(PythonSDLActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void unknownIdIsServerErrorAndDropsTheRecord() throws Exception {
        start(Constants.taptapClientToken);
        // An id the server does not know fails with code 80020 and message not_found, and its
        // local record is removed.
        unlock("no_such_achievement", TapTapBridge.ACH_FAILED);
        assertEquals("no_such_achievement", TapTapBridge.getAchievementErrorId());
        assertEquals(80020, TapTapBridge.getAchievementErrorCode());
        assertEquals("not_found", TapTapBridge.getAchievementErrorMsg());
        assertFalse(AchievementDataStore.INSTANCE.getLocalUnlockData().has("no_such_achievement"));
    }

    @Test
    public void wrongClientTokenIsAccessDenied() throws Exception {
        // Any token other than the client token makes the server answer 80010.
        start("not-the-client-token");
        unlock("first_light", TapTapBridge.ACH_FAILED);
        assertEquals(80010, TapTapBridge.getAchievementErrorCode());
        assertEquals("access_denied", TapTapBridge.getAchievementErrorMsg());
    }

    @Test
    public void offlineUnlockStaysStoredAndIsSentByTheNextCall() throws Exception {
        start(Constants.taptapClientToken);
        network(false);
        // Without a network the unlock fails with 80030 but stays in the local store, and the
        // server page still shows it locked.
        unlock("first_light", TapTapBridge.ACH_FAILED);
        assertEquals(80030, TapTapBridge.getAchievementErrorCode());
        assertTrue(AchievementDataStore.INSTANCE.getLocalUnlockData().has("first_light"));
        assertTrue(page().contains("初见微光：未解锁"));

        network(true);
        // A later call made with a network also sends the stored unlock. The record leaves the
        // store once that has happened.
        TapTapBridge.incrementAchievement("shard_collector", 1);
        idleUntil(() -> !AchievementDataStore.INSTANCE.getLocalUnlockData().has("first_light"), 10000);
        assertTrue(page().contains("初见微光：已解锁"));
    }

    @Test
    public void showcaseOpensWebPageWithoutClientAndTheClientWhenInstalled() throws Exception {
        start(Constants.taptapClientToken);
        unlock("first_light", TapTapBridge.ACH_UNLOCK_SUCCESS);
        TapTapBridge.showAchievements();
        idle();
        Fragment fragment = host.getFragmentManager().findFragmentByTag("achv_page");
        // Without the client installed, the showcase adds a fragment tagged achv_page. Its WebView
        // loads the server page with the client id and openId.
        String url = shadowOf((WebView) fragment.getView()).getLastLoadedUrl();
        assertEquals(server + "/achievement/page?client_id=" + Constants.taptapClientId + "&open_id=" + openId, url);
        assertTrue(page().contains("初见微光：已解锁"));

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo client = new PackageInfo();
        client.packageName = "com.taptap";
        // Once a package named com.taptap is installed, the showcase starts an activity in that
        // package with a deep link instead.
        shadowOf(app.getPackageManager()).installPackage(client);
        TapTapBridge.showAchievements();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.taptap", intent.getPackage());
        assertEquals("taptap://taptap.cn/achievement?client_id=" + Constants.taptapClientId, intent.getDataString());
    }
}
