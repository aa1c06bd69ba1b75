// Stand-in for the image loader's minified class i2.q_2, written from its caller TapTapActivity:
// a() asserts the caller is on the main thread.
package i2;

import android.os.Looper;

public final class q_2 {
    public static void a() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
    }
}
