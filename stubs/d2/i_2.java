// Stand-in for the cloud messaging feature list: the features its client requires (none here).
package d2;

public final class i_2 {
    public static final e2.c_2[] b = new e2.c_2[0];

    private i_2() {
    }
}
