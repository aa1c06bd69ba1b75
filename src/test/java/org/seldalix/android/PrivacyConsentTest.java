/*
 * Drives the two consent entry points under Robolectric and checks what each one stores and
 * starts. The PrivacyPolicyActivity tests read the agreed hash from the privacy_policy_prefs
 * preferences and compare it with an MD5 of the policy asset computed here. A stored value
 * therefore hides the consent screen only while it matches the file's current bytes. The
 * PrivacyPolicyCheckActivity tests take the dialog the activity shows, press its buttons, and
 * inspect the next started intent and whether the activity is finishing.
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

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** PrivacyPolicyActivity's consent step and PrivacyPolicyCheckActivity's dialog. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {

    /**
     * Opens the preferences the activities write, through the test application, so values put here
     * are the ones the activities read at launch.
     */
    private static SharedPreferences consentPrefs() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("privacy_policy_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Reads the asset relative to the working directory the tests run in. BigInteger(1, digest)
     * treats the bytes as positive, so no minus sign appears. %032x keeps leading zeros, so a
     * digest whose first byte is 0x0a still gives 32 digits starting with 0a.
     */
    private static String policyMd5() throws Exception {
        byte[] data = Files.readAllBytes(Paths.get("src/main/assets/privacy_policy.html"));
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Creates, starts and resumes a fresh activity and returns its decor view, so findText
     * searches everything it shows.
     */
    private static View launchPolicyFlow() {
        Activity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        return activity.getWindow().getDecorView();
    }

    @Test
    public void agreeStoresPolicyHashAndGoesOnToSignIn() throws Exception {
        View root = launchPolicyFlow();
        assertNotNull(findText(root, "隐私政策"));

        // click also idles the main looper, so the activity's handling of the tap has run before
        // the assertions below.
        click(root, "同意");

        // Agreeing stores exactly the asset's hash. The policy text then leaves the screen and the
        // sign-in button takes its place.
        assertEquals(policyMd5(), consentPrefs().getString("consent_hash", null));
        assertNull(findText(root, "隐私政策"));
        assertNotNull(findText(root, "TapTap 登录"));
    }

    @Test
    public void declineEndsTheTask() {
        Activity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();

        click(activity.getWindow().getDecorView(), "拒绝");

        // Declining finishes the activity and writes no hash at all.
        assertTrue(activity.isFinishing());
        assertNull(consentPrefs().getString("consent_hash", null));
    }

    @Test
    public void consentIsAskedAgainOnlyWhenThePolicyFileChanged() throws Exception {
        // commit writes synchronously, so the activity built next already reads the value. With
        // the current hash stored, the policy is not shown.
        consentPrefs().edit().putString("consent_hash", policyMd5()).commit();
        assertNull(findText(launchPolicyFlow(), "隐私政策"));

        // Any other 32-digit value counts as a changed file and brings the policy back.
        consentPrefs().edit().putString("consent_hash", "0123456789abcdef0123456789abcdef").commit();
        assertNotNull(findText(launchPolicyFlow(), "隐私政策"));
    }

    @Test
    public void dialogAcceptStartsTheGameWithTheLaunchIntentAndIsNotAskedAgain() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("tinyshadows://chapter/2"))
            .putExtra("slot", 3);
        // The launch intent carries both data and an extra, so the test can check that each is
        // passed on to the game activity.
        Activity gate = Robolectric.buildActivity(PrivacyPolicyCheckActivity.class, launch).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Accepting starts PythonSDLActivity with the launch intent's action, data and extras,
        // finishes the gate and records acceptance.
        dialog.findViewById(R.id.btn_accept).performClick();

        Intent started = shadowOf(gate).getNextStartedActivity();
        assertEquals(PythonSDLActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(launch.getData(), started.getData());
        assertEquals(3, started.getIntExtra("slot", 0));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(gate.isFinishing());
        assertTrue(PrivacyPolicyDialog.hasAcceptedPrivacyPolicy(gate));

        // After acceptance, a second gate shows no new dialog (the latest is still the first one)
        // and goes straight to the game.
        Activity second = Robolectric.buildActivity(PrivacyPolicyCheckActivity.class).setup().get();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(PythonSDLActivity.class.getName(),
            shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dialogDeclineFinishesWithoutStartingTheGame() {
        Activity gate = Robolectric.buildActivity(PrivacyPolicyCheckActivity.class).setup().get();

        // Declining finishes the gate without starting anything and leaves acceptance unrecorded.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_decline).performClick();

        assertTrue(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(PrivacyPolicyDialog.hasAcceptedPrivacyPolicy(gate));
    }
}
