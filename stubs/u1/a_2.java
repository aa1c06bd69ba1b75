// Stand-in for the image loader's minified class u1.a_2, written from its caller TapTapActivity:
// b is the option key the caller sets to 5000 (the load's timeout in milliseconds).
package u1;

public final class a_2 {
    public static final a_2 b = new a_2();
}
