// Stand-in for the image loader's minified class w1.g_2, written from its caller TapTapActivity:
// a scale-type transformation the caller only adds when no transformation is set; its avatar
// request always sets the circle crop, so this is never reached and passes the bitmap through.
package w1;

public final class g_2 extends BitmapTransform {
}
