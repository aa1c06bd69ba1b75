/*
 * Runs TapTapActivity through consent, sign-in, avatar display, logout and start-game against the
 * local server. Native graphics mode makes bitmap decoding and pixels real. The avatar check
 * fetches the server's image itself and waits until the ImageView's centre pixel equals the
 * source's centre pixel. It then checks the shown bitmap's size against the view's layout width
 * and that its corner is transparent.
 */
package org.seldalix.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.seldalix.android.UiTestSupport.click;
import static org.seldalix.android.UiTestSupport.find;
import static org.seldalix.android.UiTestSupport.findText;
import static org.seldalix.android.UiTestSupport.idleUntil;
import static org.seldalix.android.UiTestSupport.signIn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.taptap.server.TapTapServerStandIn;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.seldalix.android.PythonSDLActivity;

/** The TapTapActivity flow, its avatar loaded through the image-loader calls it makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TapTapActivityTest {

    @Test
    public void signInShowsNameAndRoundAvatarThenLogOutAndStartGame() throws Exception {
        // start() returns the base URL used below to fetch the same image the avatar shows.
        String server = TapTapServerStandIn.start();
        TapTapActivity activity = Robolectric.buildActivity(TapTapActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        click(root, "同意");
        signIn(root, "小影");
        idleUntil(() -> findText(root, "开始游戏") != null, 15000);
        assertNotNull(findText(root, "小影"));

        // The avatar ends up as the server's image at the view's size, cropped round. The load may
        // finish while the sign-in is awaited, so the wait is for the image and not for a change.
        Bitmap source;
        try (InputStream in = new URL(server + "/avatar/any.png").openStream()) {
            source = BitmapFactory.decodeStream(in);
        }
        // The centre lies inside the round crop, so it comes through the cropping; the corners do
        // not.
        int sourceCentre = source.getPixel(source.getWidth() / 2, source.getHeight() / 2);
        // find returns the first ImageView under the root, and the test takes that one as the
        // avatar.
        ImageView avatar = (ImageView) find(root, v -> v instanceof ImageView);
        idleUntil(() -> {
            Bitmap b = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
            return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == sourceCentre;
        }, 15000);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // Both sides of the shown bitmap must equal the view's fixed layout width. For example, a
        // 96-pixel view gives a 96 x 96 bitmap.
        int size = avatar.getLayoutParams().width;
        assertEquals(size, shown.getWidth());
        assertEquals(size, shown.getHeight());
        // The unsigned shift keeps only the alpha byte, so 0 means fully transparent whatever the
        // colour bits are.
        assertEquals(0, shown.getPixel(0, 0) >>> 24); // corner outside the circle stays transparent

        click(root, "退出登录");
        // Logout returns to the sign-in button, and signing in again has to work in the same
        // activity.
        idleUntil(() -> findText(root, "TapTap 登录") != null, 15000);

        signIn(root, "小影");
        idleUntil(() -> findText(root, "开始游戏") != null, 15000);
        click(root, "开始游戏");
        // Start game launches PythonSDLActivity and finishes this activity.
        assertEquals(PythonSDLActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
