// Stand-in for the image loader's minified class com.bumptech.glide.b_2 (the loader's entry point),
// written from its caller TapTapActivity: c(context) gives the request manager of the application.
package com.bumptech.glide;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class b_2 {
    private static final b_2 LOADER = new b_2();
    private static m_2 manager;

    /** Runs the loads off the main thread. */
    final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized m_2 c(Context context) {
        Context app = context.getApplicationContext();
        if (manager == null || manager.b != app) {
            manager = new m_2(LOADER, app);
        }
        return manager;
    }
}
