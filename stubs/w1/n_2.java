// Stand-in for the image loader's minified class w1.n_2, written from its caller TapTapActivity:
// the sampling strategies b, c, d passed with a scale-type transformation (not used here).
package w1;

public final class n_2 {
    public static final n_2 b = new n_2();
    public static final n_2 c = new n_2();
    public static final n_2 d = new n_2();
}
