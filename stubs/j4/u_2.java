// Stand-in for FirebaseMessaging: its installations (l) and k, a new token request keyed by the installation ID.
package j4;

public final class u_2 {
    public final e4.e_2 l;

    public u_2(e4.e_2 l) {
        this.l = l;
    }

    public x2.h_2 k() {
        x2.i_2 source = new x2.i_2();
        source.b(l.a());
        return source.task;
    }
}
