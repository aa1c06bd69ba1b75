// Stand-in for the image loader's minified class com.bumptech.glide.m_2 (the request manager),
// written from its caller TapTapActivity: fields a (loader) and b (context) build a j_2 request,
// k holds the base options of a request, k(k_2) clears the load of a view.
package com.bumptech.glide;

import android.content.Context;
import android.widget.ImageView;

import java.util.WeakHashMap;
import java.util.concurrent.Future;

public final class m_2 {
    /** Base options a request starts from: none set. */
    public static final e2.a_2 k = new e2.a_2();

    public final b_2 a;
    public final Context b;

    /** The load running for each view; touched on the main thread only. */
    final WeakHashMap<ImageView, Future<?>> pending = new WeakHashMap<>();

    m_2(b_2 loader, Context context) {
        a = loader;
        b = context;
    }

    /** Cancels the pending load of the target's view, so a late result is dropped. */
    public void k(k_2 target) {
        Future<?> load = pending.remove(target.view);
        if (load != null) {
            load.cancel(true);
        }
    }
}
