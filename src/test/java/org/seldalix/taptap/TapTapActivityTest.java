package org.seldalix.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taptap.server.TapTapServerStandIn;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.seldalix.android.PythonSDLActivity;

/** J11: the TapTapActivity flow, its avatar loaded through the image-loader calls it makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TapTapActivityTest {

    private TapTapActivity activity;

    @Test
    public void signInShowsNameAndRoundAvatarThenLogOutAndStartGame() throws Exception {
        String server = TapTapServerStandIn.start();
        activity = Robolectric.buildActivity(TapTapActivity.class).setup().get();
        click("privacy_policy_agree");
        signIn();

        assertNotNull(find(root(), v -> v instanceof TextView && "小影".contentEquals(((TextView) v).getText())));

        // The avatar starts as the grey empty circle and ends up as the server's image, cropped round.
        ImageView avatar = (ImageView) find(root(), v -> v instanceof ImageView);
        Bitmap placeholder = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        idleUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() != placeholder);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        Bitmap source;
        try (InputStream in = new URL(server + "/avatar/any.png").openStream()) {
            source = BitmapFactory.decodeStream(in);
        }
        int size = placeholder.getWidth();
        assertEquals(size, shown.getWidth());
        assertEquals(size, shown.getHeight());
        int centre = shown.getPixel(size / 2, size / 2);
        assertEquals(source.getPixel(source.getWidth() / 2, source.getHeight() / 2), centre);
        assertNotEquals(placeholder.getPixel(size / 2, size / 2), centre);
        assertEquals(0, shown.getPixel(0, 0) >>> 24); // corner outside the circle stays transparent

        click("start_game_logout");
        idleUntil(() -> button("taptap_login_button") != null);

        signIn();
        click("start_game_button");
        assertEquals(PythonSDLActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Signs in through the sign-in stand-in's nickname dialog. */
    private void signIn() throws InterruptedException {
        click("taptap_login_button");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("小影");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> button("start_game_button") != null);
    }

    private View root() {
        return activity.findViewById(android.R.id.content);
    }

    private String text(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    /** Clicks the button showing the named string (the login page's title repeats the button's text). */
    private void click(String name) throws InterruptedException {
        idleUntil(() -> button(name) != null);
        button(name).performClick();
    }

    private View button(String name) {
        return find(root(), v -> v instanceof TextView && v.hasOnClickListeners()
                && text(name).contentEquals(((TextView) v).getText()));
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the paused main looper (and its delayed polls) while work on other threads finishes. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
