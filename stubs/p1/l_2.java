// Stand-in for the image loader's minified class p1.l_2, written from its caller TapTapActivity:
// d is the disk-cache choice passed to e2.a_2.d; this stand-in keeps no disk cache.
package p1;

public final class l_2 {
    public static final l_2 d = new l_2();
}
