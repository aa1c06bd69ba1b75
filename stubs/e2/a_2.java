// Stand-in for the image loader's minified class e2.a_2 (the options of a request), written from
// its caller TapTapActivity: size i, transformation r/h, disk cache d, option m, placeholder j,
// error drawable e, clone, flags a (2048 = a transformation is set) tested with g, flag p.
package e2;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

import p1.l_2;
import w1.BitmapTransform;
import w1.n_2;

public class a_2 implements Cloneable {
    private static final int TRANSFORMED = 2048;

    public int a;
    /** Set by the caller with a scale-type transformation; not read by this stand-in. */
    public boolean p;
    public int width;
    public int height;
    public Drawable placeholder;
    public Drawable error;
    public BitmapTransform transform;
    public HashMap<u1.a_2, Object> values = new HashMap<>();

    public static boolean g(int flags, int flag) {
        return (flags & flag) != 0;
    }

    public a_2 i(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public a_2 r(BitmapTransform transform) {
        this.transform = transform;
        a |= TRANSFORMED;
        return this;
    }

    /** The sampling strategy is not used: decoding always samples to the requested size. */
    public a_2 h(n_2 strategy, BitmapTransform transform) {
        return r(transform);
    }

    /** This stand-in keeps no disk cache. */
    public a_2 d(l_2 cache) {
        return this;
    }

    public a_2 m(u1.a_2 option, Object value) {
        values.put(option, value);
        return this;
    }

    public a_2 j(Drawable placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public a_2 e(Drawable error) {
        this.error = error;
        return this;
    }

    /** Takes the options set in base. */
    protected void merge(a_2 base) {
        a |= base.a;
        if (base.width > 0) i(base.width, base.height);
        if (base.transform != null) transform = base.transform;
        if (base.placeholder != null) placeholder = base.placeholder;
        if (base.error != null) error = base.error;
        values.putAll(base.values);
    }

    @Override
    @SuppressWarnings("unchecked")
    public a_2 clone() {
        try {
            a_2 copy = (a_2) super.clone();
            copy.values = (HashMap<u1.a_2, Object>) values.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
