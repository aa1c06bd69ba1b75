/*
 * Runs the app once under Robolectric and reports its first screen. The launcher activity class
 * comes from the package manager's launch intent rather than from a fixed name, and that intent is
 * passed to buildActivity as a home-screen start would pass it. After the main looper idles, the
 * decor view is drawn into a bitmap of its laid-out size and saved as a PNG. Then its tree is
 * walked to print each visible text.
 */
package org.seldalix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taptap.server.TapTapServerStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts the TapTap server stand-in, then
 * launches the manifest's launcher activity as the host does, saves what is on screen to
 * target/launch.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        System.out.println("TapTap server stand-in at " + TapTapServerStandIn.start());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The component's class is loaded by name; asSubclass throws ClassCastException if it is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
            .asSubclass(Activity.class);
        // visible() attaches the window, so the decor view gets a laid-out size to draw at.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().visible().get();
        UiTestSupport.idle();

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view still has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The system property launch.png overrides the output path; the default path is relative
        // to the working directory.
        File png = new File(System.getProperty("launch.png", "target/launch.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getName() + "; screen saved to " + png.getAbsolutePath());
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children, as neither shows on
        // screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out of the printout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
