package org.seldalix.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
        String server = TapTapServerStandIn.start();
        TapTapActivity activity = Robolectric.buildActivity(TapTapActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        click(root, "同意");
        signIn(root, "小影");
        idleUntil(() -> findText(root, "开始游戏") != null, 15000);
        assertNotNull(findText(root, "小影"));

        // The avatar starts as the grey empty circle and ends up as the server's image, cropped round.
        ImageView avatar = (ImageView) find(root, v -> v instanceof ImageView);
        Bitmap placeholder = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        idleUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() != placeholder, 15000);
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

        click(root, "退出登录");
        idleUntil(() -> findText(root, "TapTap 登录") != null, 15000);

        signIn(root, "小影");
        idleUntil(() -> findText(root, "开始游戏") != null, 15000);
        click(root, "开始游戏");
        assertEquals(PythonSDLActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
