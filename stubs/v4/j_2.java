// Stand-in for Flutter's FlutterFragment; f0.g tells whether its delegate owns plugin registration.
package v4;

public final class j_2 {
    public final Delegate f0 = new Delegate();

    public static final class Delegate {
        public boolean g;
    }
}
