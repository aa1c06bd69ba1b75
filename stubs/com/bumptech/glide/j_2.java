// Stand-in for the image loader's minified class com.bumptech.glide.j_2 (a request), written from
// its caller TapTapActivity: a(base options), y(url), t (the class the result is shown as; always
// Drawable here) and x(target, options), which shows the placeholder, loads the URL off the main
// thread, decodes it at the requested size, applies the transformation and shows the result (or
// the error drawable) on the main thread unless the load was cleared meanwhile.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import e2.a_2;

public class j_2 extends a_2 {
    public Class<?> t = Drawable.class;
    private final b_2 loader;
    private final m_2 manager;
    private String url;

    /** The context is not needed here: the target view gives the resources. */
    public j_2(b_2 loader, m_2 manager, Context context) {
        this.loader = loader;
        this.manager = manager;
    }

    public j_2 a(a_2 base) {
        merge(base);
        return this;
    }

    public j_2 y(String url) {
        this.url = url;
        return this;
    }

    public void x(final f2.a_2 target, final a_2 options) {
        manager.k(new k_2(target.view));
        target.show(options.placeholder);
        final Handler main = new Handler(Looper.getMainLooper());
        FutureTask<Bitmap> load = new FutureTask<Bitmap>(() -> fetch(options)) {
            @Override
            protected void done() {
                main.post(() -> deliver(this, target, options));
            }
        };
        manager.pending.put(target.view, load);
        loader.executor.execute(load);
    }

    private void deliver(FutureTask<Bitmap> load, f2.a_2 target, a_2 options) {
        if (manager.pending.get(target.view) != load) {
            return; // cleared or replaced: the late result is dropped
        }
        manager.pending.remove(target.view);
        try {
            target.show(load.get());
        } catch (InterruptedException | ExecutionException e) {
            target.show(options.error);
        }
    }

    private Bitmap fetch(a_2 options) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        Object timeout = options.values.get(u1.a_2.b);
        if (timeout != null) {
            connection.setConnectTimeout((Integer) timeout);
            connection.setReadTimeout((Integer) timeout);
        }
        byte[] bytes;
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                bytes = in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        int sample = 1;
        while (options.width > 0 && decode.outWidth / (sample * 2) >= options.width
                && decode.outHeight / (sample * 2) >= options.height) {
            sample *= 2;
        }
        decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        if (bitmap == null) {
            throw new IOException("Not an image: " + url);
        }
        if (options.transform == null) {
            return bitmap;
        }
        return options.transform.transform(bitmap,
                options.width > 0 ? options.width : bitmap.getWidth(),
                options.height > 0 ? options.height : bitmap.getHeight());
    }
}
