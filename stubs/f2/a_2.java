// Stand-in for the image loader's minified class f2.a_2 (the ImageView a load shows in), written
// from its caller TapTapActivity: kind 0 sets the result as a Bitmap, kind 1 as a Drawable.
package f2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public final class a_2 {
    public final ImageView view;
    private final int kind;

    public a_2(ImageView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    public void show(Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    public void show(Bitmap bitmap) {
        if (kind == 0) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageDrawable(new BitmapDrawable(view.getResources(), bitmap));
        }
    }
}
