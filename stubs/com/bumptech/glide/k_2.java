// Stand-in for the image loader's minified class com.bumptech.glide.k_2, written from its caller
// TapTapActivity: names the ImageView whose load m_2.k(k_2) clears.
package com.bumptech.glide;

import android.widget.ImageView;

public final class k_2 {
    final ImageView view;

    public k_2(ImageView view) {
        this.view = view;
    }
}
