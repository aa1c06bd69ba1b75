// Stand-in for the image loader's transformations (the minified w1.g_2, h_2, i_2, v_2 extend it),
// written from the caller TapTapActivity: turns the decoded bitmap into the one shown at the
// requested size; by default it passes the bitmap through.
package w1;

import android.graphics.Bitmap;

public abstract class BitmapTransform {
    public Bitmap transform(Bitmap source, int width, int height) {
        return source;
    }
}
